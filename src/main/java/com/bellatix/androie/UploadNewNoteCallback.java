/*
 * Creates the remote note for a first upload once the note is encrypted. It stores the salt, etag
 * and modification time from the lookup result on the note. Then it saves the note online, with
 * SaveNewNoteOnlineListener handling the answer.
 */
package com.bellatix.androie;

import android.view.View;

import online.OnlineNote;

class UploadNewNoteCallback implements NotesListActivity.DoneCallback {
    final OnlineNoteFetchListener fetchListener;
    final OnlineNote remote;

    UploadNewNoteCallback(OnlineNoteFetchListener fetchListener, OnlineNote remote) {
        this.fetchListener = fetchListener;
        this.remote = remote;
    }

    @Override
    public void onDone() {
        fetchListener.urlClick.activity.overlay.setVisibility(View.VISIBLE);

        fetchListener.urlClick.note.setOnlineInfo(
                remote.getSalt(),
                remote.getEtag(),
                remote.getLastModified());

        OnlineNote.saveOnline(
                fetchListener.urlClick.note, new SaveNewNoteOnlineListener(this));
    }
}
