/*
 * Handles the cancel button of the force-upload conflict dialog. Its onClick does nothing, so the
 * dialog just closes and no upload is made.
 */
package com.bellatix.androie;

import android.content.DialogInterface;

class CancelOverrideClickListener implements DialogInterface.OnClickListener {
    final ForceUploadListener forceUpload;

    CancelOverrideClickListener(ForceUploadListener forceUpload) {
        this.forceUpload = forceUpload;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
