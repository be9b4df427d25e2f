/*
 * Runs once the password is known to open the fetched remote copy. It shows the overlay and
 * uploads the local note again. ForceUploadListener handles the result and reads the fetched copy
 * from this object.
 */
package com.bellatix.androie;

import android.view.View;

import online.OnlineNote;

class UploadAfterFetchCallback implements NotesListActivity.DoneCallback {
    final UploadFetchListener fetchListener;
    final OnlineNote remote;

    UploadAfterFetchCallback(UploadFetchListener fetchListener, OnlineNote remote) {
        this.fetchListener = fetchListener;
        this.remote = remote;
    }

    @Override
    public void onDone() {
        fetchListener.uploadListener.activity.overlay.setVisibility(View.VISIBLE);
        OnlineNote.saveOnline(fetchListener.uploadListener.note, new ForceUploadListener(this));
    }
}
