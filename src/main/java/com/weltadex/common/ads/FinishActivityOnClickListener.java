/*
 * Dialog button listener that finishes the AdSwipeActivity it is given, used for the ads-failed
 * dialog's OK button.
 */
package com.weltadex.common.ads;

import spencerstudios.com.ezdialoglib.EZDialogListener;

class FinishActivityOnClickListener implements EZDialogListener {
    final AdSwipeActivity activity;

    FinishActivityOnClickListener(AdSwipeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void OnClick() {
        activity.finish();
    }
}
