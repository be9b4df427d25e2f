/*
 * Handles the override button of the force-upload conflict dialog. It uploads the local note over
 * the remote copy through saveAndUpload, passing the remote copy fetched before the retry and its
 * decrypted text.
 */
package com.bellatix.androie;

import android.content.DialogInterface;

class OverrideUploadClickListener implements DialogInterface.OnClickListener {
    final ForceUploadListener forceUpload;
    final String remoteText;

    OverrideUploadClickListener(ForceUploadListener forceUpload, String remoteText) {
        this.forceUpload = forceUpload;
        this.remoteText = remoteText;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        forceUpload.afterFetch.fetchListener.uploadListener.activity.saveAndUpload(
                forceUpload.afterFetch.fetchListener.uploadListener.note,
                forceUpload.afterFetch.remote, remoteText);
    }
}
