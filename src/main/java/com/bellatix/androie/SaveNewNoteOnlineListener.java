/*
 * Receives the result of uploading a note that had no remote copy yet. On SUCCESS it tells the
 * user, marks the note synced and redraws the list. It then runs the callback given to
 * showNeverSyncedDialog and records that a sync has succeeded. The other statuses only show a
 * message.
 */
package com.bellatix.androie;

import android.view.View;
import android.widget.Toast;

import app.core.AppState;
import online.OnlineNote;

class SaveNewNoteOnlineListener implements OnlineNote.Callback {
    final UploadNewNoteCallback uploadCallback;

    SaveNewNoteOnlineListener(UploadNewNoteCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void onResult(OnlineNote.Status state, OnlineNote entity) {
        uploadCallback.fetchListener.urlClick.activity.overlay.setVisibility(View.GONE);

        switch (state) {
            case SUCCESS:
                Toast.makeText(uploadCallback.fetchListener.urlClick.activity,
                        uploadCallback.fetchListener.urlClick.activity.getString(R.string.first_sync_message_line1) +
                                "\nwww.BellaTix.com" + uploadCallback.fetchListener.urlClick.note.getName(),
                        Toast.LENGTH_LONG).show();

                uploadCallback.fetchListener.urlClick.note.markSynced();

                uploadCallback.fetchListener.urlClick.activity.refreshList();

                // For the note menu's never-synced item, this callback inserts the note again and
                // redraws the list. A null callback is skipped.
                if (uploadCallback.fetchListener.urlClick.callback != null) {
                    uploadCallback.fetchListener.urlClick.callback.onDone();
                }

                AppState.getInstance().setBoolean("wasEverSyncedOnline", true);
                break;
            case DISCONNECTED:
                Toast.makeText(uploadCallback.fetchListener.urlClick.activity,
                        R.string.lost_connection, Toast.LENGTH_SHORT).show();
                break;
            // A conflict here means a remote note with this name appeared between the lookup and
            // the upload. No retry is made, only a message.
            case MODIFIED_IN_BETWEEN:
                Toast.makeText(uploadCallback.fetchListener.urlClick.activity,
                        R.string.note_created_in_meantime, Toast.LENGTH_LONG).show();
                break;
            default:
                throw new IllegalStateException(
                        "OnlineNote.saveOnline returned unexpected state!");
        }
    }
}
