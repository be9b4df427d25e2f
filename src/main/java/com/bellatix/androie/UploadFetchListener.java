/*
 * Receives the fresh remote copy fetched after an upload was rejected because the remote note had
 * changed. It stores the remote modification time and checks that the local password still
 * decrypts the remote content. It then hands over to UploadAfterFetchCallback, either directly or
 * after asking for a password. A remote note that vanished in between ends the upload with a
 * failure message.
 */
package com.bellatix.androie;

import android.view.View;
import android.widget.Toast;

import app.core.Crypto;
import online.OnlineNote;

class UploadFetchListener implements OnlineNote.Callback {
    final UploadOnlineListener uploadListener;

    UploadFetchListener(UploadOnlineListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public void onResult(OnlineNote.Status state, final OnlineNote remote) {
        uploadListener.activity.overlay.setVisibility(View.GONE);
        switch (state) {
            case DISCONNECTED:
                Toast.makeText(uploadListener.activity, R.string.lost_connection,
                        Toast.LENGTH_SHORT).show();
                break;
            case EXIST:
                // The remote modification time is stored before the password check, whatever its
                // result.
                uploadListener.note.setRemoteLastModified(remote.getLastModified());

                NotesListActivity.DoneCallback callback = new UploadAfterFetchCallback(this, remote);

                try {
                    // Only success or failure matters here. A wrong password throws, which opens
                    // the password dialog with the offer to use a different one.
                    Crypto.decryptContent(remote.getContent(), uploadListener.note.getPassword(),
                            remote.getSalt());

                    callback.onDone();
                } catch (Exception e) {
                    uploadListener.activity.askPassword(uploadListener.note, true, true, remote, callback);
                }
                break;
            case NOT_EXIST:
                // A missing remote note ends this flow with the upload_failed message.
                Toast.makeText(uploadListener.activity, R.string.upload_failed,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                throw new IllegalStateException(
                        "OnlineNote.getOnline returned unexpected state!");
        }
    }
}
