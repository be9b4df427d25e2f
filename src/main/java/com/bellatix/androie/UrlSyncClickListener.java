/*
 * Handles the sync button of the never-synced dialog. It reads the entered name, rejects an empty
 * one, and looks the note up online with OnlineNoteFetchListener. Its fields are read by that
 * listener and by the callbacks after it.
 */
package com.bellatix.androie;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import model.Note;
import online.OnlineNote;

class UrlSyncClickListener implements DialogInterface.OnClickListener {
    final NotesListActivity activity;
    final View dialogView;
    final Note note;
    final NotesListActivity.DoneCallback callback;
    final boolean download;

    UrlSyncClickListener(NotesListActivity activity, View dialogView, Note note, NotesListActivity.DoneCallback callback, boolean download) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.note = note;
        this.callback = callback;
        this.download = download;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String url = ((EditText) dialogView
                .findViewById(R.id.url)).getText().toString().trim();

        // A name that is empty after trimming only shows a toast, and no lookup starts.
        if (url.length() == 0) {
            Toast.makeText(activity, R.string.no_url_entered,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        activity.overlay.setVisibility(View.VISIBLE);

        // The name gets a leading slash before the lookup. For example, " shop " is trimmed and
        // looked up as "/shop".
        OnlineNote.getOnline("/" + url, new OnlineNoteFetchListener(this));
    }
}
