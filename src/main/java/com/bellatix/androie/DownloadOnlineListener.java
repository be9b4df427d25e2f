/*
 * Receives the result of fetching an already synced note for download. On EXIST it tries the
 * note's current password on the remote content. If that works, it goes straight to downloadNote
 * through DownloadCallback. Otherwise it asks for a password, with the offer to use a different
 * one, and continues with the same callback. NOT_EXIST removes the note's sync link.
 */
package com.bellatix.androie;

import android.view.View;
import android.widget.Toast;

import app.core.Crypto;
import model.Note;
import online.OnlineNote;

class DownloadOnlineListener implements OnlineNote.Callback {
    final NotesListActivity activity;
    final Note note;

    DownloadOnlineListener(NotesListActivity activity, Note note) {
        this.activity = activity;
        this.note = note;
    }

    @Override
    public void onResult(OnlineNote.Status state, final OnlineNote entity) {
        activity.overlay.setVisibility(View.GONE);

        switch (state) {
            case DISCONNECTED:
                Toast.makeText(activity, R.string.lost_connection, Toast.LENGTH_SHORT).show();
                break;
            case EXIST:
                DownloadCallback callback = new DownloadCallback(this, entity);
                try {
                    // The decrypted text is thrown away. The call only tests whether the local
                    // password still opens the remote copy, and any exception sends the user to
                    // the password dialog.
                    Crypto.decryptContent(
                            entity.getContent(),
                            note.getPassword(),
                            entity.getSalt());

                    callback.onDone();

                } catch (Exception e) {
                    activity.askPassword(note, true, true, entity, callback);
                }
                break;
            case NOT_EXIST:
                // The remote copy no longer exists, so the note becomes local only and the list is
                // redrawn.
                note.removeSync();

                Toast.makeText(activity, R.string.note_removed, Toast.LENGTH_LONG).show();

                activity.refreshList();
                break;
            default:
                throw new IllegalStateException(
                        "OnlineNote.getOnline returned unexpected state!");
        }
    }
}
