/*
 * Receives the lookup that UrlSyncClickListener starts for a note that was never synced. An
 * existing remote note needs its password first, and then FirstSyncCallback chooses between
 * download and upload. A missing remote note is an error when downloading. When uploading, it
 * becomes a new remote note, after the user encrypts the note if it is not encrypted yet.
 */
package com.bellatix.androie;

import android.view.View;
import android.widget.Toast;

import online.OnlineNote;

class OnlineNoteFetchListener implements OnlineNote.Callback {
    final UrlSyncClickListener urlClick;

    OnlineNoteFetchListener(UrlSyncClickListener urlClick) {
        this.urlClick = urlClick;
    }

    @Override
    public void onResult(OnlineNote.Status state, final OnlineNote onlineNote) {
        urlClick.activity.overlay.setVisibility(View.GONE);

        switch (state) {
            case DISCONNECTED:
                Toast.makeText(urlClick.activity, R.string.lost_connection, Toast.LENGTH_SHORT)
                        .show();
                break;
            case EXIST:
                // showTryAgain is true and showOfferDifferent is false. The password is checked
                // against the remote content, not against the local note.
                urlClick.activity.askPassword(urlClick.note, true, false, onlineNote,
                        new FirstSyncCallback(this, onlineNote));
                break;
            case NOT_EXIST:
                if (urlClick.download) {
                    Toast.makeText(urlClick.activity, R.string.incorrect_url, Toast.LENGTH_LONG)
                            .show();
                } else {
                    NotesListActivity.DoneCallback callback = new UploadNewNoteCallback(this, onlineNote);

                    // An unencrypted note goes through the encrypt dialog first, and that dialog
                    // runs the callback only after a matching, non-empty password is set.
                    if (!urlClick.note.isEncrypted()) {
                        urlClick.activity.showEncryptDialog(urlClick.note, callback);
                    } else {
                        callback.onDone();
                    }
                }
                break;
            default:
                throw new IllegalStateException(
                        "OnlineNote.getOnline returned unexpected state!");
        }
    }
}
