/*
 * Receives the result of uploading a note that is already synced. A success marks the note synced
 * and a disconnect is reported. If the remote copy changed since the last sync, it fetches the
 * remote note by name and lets UploadFetchListener resolve the conflict.
 */
package com.bellatix.androie;

import android.view.View;
import android.widget.Toast;

import model.Note;
import online.OnlineNote;

class UploadOnlineListener implements OnlineNote.Callback {
    final NotesListActivity activity;
    final Note note;

    UploadOnlineListener(NotesListActivity activity, Note note) {
        this.activity = activity;
        this.note = note;
    }

    @Override
    public void onResult(OnlineNote.Status state, OnlineNote entity) {
        activity.overlay.setVisibility(View.GONE);

        switch (state) {
            case SUCCESS:
                note.markSynced();

                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.uploaded) + note.getName(),
                        Toast.LENGTH_SHORT).show();
                break;

            case DISCONNECTED:
                Toast.makeText(activity, R.string.lost_connection, Toast.LENGTH_SHORT).show();
                break;

            case MODIFIED_IN_BETWEEN:
                // The overlay hidden above is shown again because a second network call starts,
                // and UploadFetchListener hides it when that call returns.
                activity.overlay.setVisibility(View.VISIBLE);

                OnlineNote.getOnline(note.getName(), new UploadFetchListener(this));
                break;
            default:
                throw new IllegalStateException("OnlineNote.saveOnline returned unexpected state!");
        }
    }
}
