package openvpn.vpn;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class MainActivity$34 implements View.OnClickListener {
    final MainActivity this$0;
    final AlertDialog val$preconnectDialog;

    MainActivity$34(MainActivity mainActivity, AlertDialog alertDialog) {
        this.this$0 = mainActivity;
        this.val$preconnectDialog = alertDialog;
    }

    public void onClick(View v) {
        // The dialog closes first, then the earn-time sheet changes state and the static flag is
        // set.
        this.val$preconnectDialog.dismiss();
        this.this$0.earnTimeBottomSheetBehavior.setState(3);
        MainActivity.shouldConnectAfterAds = 1;
    }
}
