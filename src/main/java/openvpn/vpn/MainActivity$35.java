package openvpn.vpn;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class MainActivity$35 implements View.OnClickListener {
    final MainActivity this$0;
    final AlertDialog val$preconnectDialog;

    MainActivity$35(MainActivity mainActivity, AlertDialog alertDialog) {
        this.this$0 = mainActivity;
        this.val$preconnectDialog = alertDialog;
    }

    public void onClick(View v) {
        this.val$preconnectDialog.dismiss();
        // Buys with argument 1 only when skuMonthly is loaded; otherwise it falls back to
        // goPremiumButton with no view.
        if (this.this$0.skuMonthly != null) {
            this.this$0.doPaywallPurchase(1);
        } else {
            this.this$0.goPremiumButton(null);
        }
    }
}
