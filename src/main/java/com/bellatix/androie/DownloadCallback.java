/*
 * Links the password step of a download to NotesListActivity.downloadNote. Once the note's
 * password opens the fetched copy, onDone hands over the listener's note and that remote copy.
 */
package com.bellatix.androie;

import online.OnlineNote;

class DownloadCallback implements NotesListActivity.DoneCallback {
    final DownloadOnlineListener downloadListener;
    final OnlineNote remote;

    DownloadCallback(DownloadOnlineListener downloadListener, OnlineNote remote) {
        this.downloadListener = downloadListener;
        this.remote = remote;
    }

    @Override
    public void onDone() {
        downloadListener.activity.downloadNote(downloadListener.note, remote);
    }
}
