/*
 * Handles the upload button of the first-sync dialog. The local note replaces the remote copy
 * through saveAndUpload, which stores the remote etag and the decrypted text first.
 */
package com.bellatix.androie;

import android.content.DialogInterface;

class UploadClickListener implements DialogInterface.OnClickListener {
    final FirstSyncCallback firstSync;
    final String text;

    UploadClickListener(FirstSyncCallback firstSync, String text) {
        this.firstSync = firstSync;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        firstSync.fetchListener.urlClick.activity.saveAndUpload(firstSync.fetchListener.urlClick.note, firstSync.remote, text);
    }
}
