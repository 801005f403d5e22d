/*
 * Stand-in for the EZDialog library: Builder.build() shows an android.app.AlertDialog whose
 * positive button calls the listener's OnClick.
 */
package spencerstudios.com.ezdialoglib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class EZDialog {
    private EZDialog() {
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveBtnText = "OK";
        private boolean cancelableOnTouchOutside = true;
        private EZDialogListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String positiveBtnText) {
            this.positiveBtnText = positiveBtnText;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder OnPositiveClicked(EZDialogListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /**
         * Shows a plain platform AlertDialog with a single button, while the library draws its own
         * styled dialog and also offers a negative button.
         */
        public EZDialog build() {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (positiveListener != null) {
                                positiveListener.OnClick();
                            }
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
            dialog.show();
            return new EZDialog();
        }
    }
}
