package openvpn.vpn;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

class MainActivity$20 implements View.OnTouchListener {
    final MainActivity this$0;
    final AlertDialog val$alertDialog;

    MainActivity$20(MainActivity mainActivity, AlertDialog alertDialog) {
        this.this$0 = mainActivity;
        this.val$alertDialog = alertDialog;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Action 0 is ACTION_DOWN: the first touch closes the dialog and is consumed; other
        // actions pass through.
        if (event.getAction() != 0) {
            return false;
        }
        this.val$alertDialog.dismiss();
        return true;
    }
}
