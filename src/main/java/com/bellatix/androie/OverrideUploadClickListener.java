package com.bellatix.androie;

import android.content.DialogInterface;

/**
 * Confirmed overwrite: uploads the local note against the fetched remote etag.
 */
class OverrideUploadClickListener implements DialogInterface.OnClickListener {
    final ForceUploadListener forceUpload;
    final String remote;

    OverrideUploadClickListener(ForceUploadListener forceUpload, String remote) {
        this.forceUpload = forceUpload;
        this.remote = remote;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        forceUpload.afterFetch.fetchListener.uploadListener.activity.saveAndUpload(
                forceUpload.afterFetch.fetchListener.uploadListener.note,
                forceUpload.afterFetch.remote, remote);
    }
}
