/*
 * Receives the result of the second upload attempt, made after a conflict once the remote note was
 * fetched and its password checked. SUCCESS marks the note synced. If the remote copy changed yet
 * again, the previously fetched remote text is decrypted and compared with the local text. When
 * that text is empty or the same, the upload is repeated through saveAndUpload without asking.
 * Otherwise a dialog lets the user override the remote copy or cancel.
 */
package com.bellatix.androie;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.core.Crypto;
import model.Note;
import online.OnlineNote;

class ForceUploadListener implements OnlineNote.Callback {
    final UploadAfterFetchCallback afterFetch;

    ForceUploadListener(UploadAfterFetchCallback afterFetch) {
        this.afterFetch = afterFetch;
    }

    @Override
    public void onResult(OnlineNote.Status state, OnlineNote entity) {
        afterFetch.fetchListener.uploadListener.activity.overlay.setVisibility(View.GONE);
        switch (state) {
            case SUCCESS:
                afterFetch.fetchListener.uploadListener.note.markSynced();

                Toast.makeText(afterFetch.fetchListener.uploadListener.activity.getApplicationContext(),
                        afterFetch.fetchListener.uploadListener.activity.getString(R.string.uploaded) +
                                afterFetch.fetchListener.uploadListener.note.getName(),
                        Toast.LENGTH_SHORT).show();
            break;
            case DISCONNECTED:
                Toast.makeText(afterFetch.fetchListener.uploadListener.activity, R.string.lost_connection,
                        Toast.LENGTH_SHORT).show();
                break;
            case MODIFIED_IN_BETWEEN:
                String remoteText;

                try {
                    // Decryption uses afterFetch.remote, the copy fetched by UploadFetchListener,
                    // not the entity passed to this callback. A failure is rethrown as
                    // IllegalArgumentException.
                    remoteText = Crypto.decryptContent(
                            afterFetch.remote.getContent(),
                            afterFetch.fetchListener.uploadListener.note.getPassword(),
                            afterFetch.remote.getSalt());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't decrypt");
                }

                // Both sides are trimmed, and the remote side also goes through
                // Note.normalizeText, before they are compared. So differences only in leading or
                // trailing whitespace count as equal.
                if (remoteText.trim().length() == 0 ||
                        afterFetch.fetchListener.uploadListener.note.getText(false).trim().equals(
                                Note.normalizeText(remoteText).trim())) {
                    // saveAndUpload stores the remote etag and text before uploading. If its own
                    // upload meets a conflict, it only shows a toast, so this path does not retry
                    // again.
                    afterFetch.fetchListener.uploadListener.activity.saveAndUpload(
                            afterFetch.fetchListener.uploadListener.note,
                            afterFetch.remote, remoteText);
                    break;
                }

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(afterFetch.fetchListener.uploadListener.activity);

                builder.setTitle(
                        afterFetch.fetchListener.uploadListener.activity.getString(R.string.force_upload_dialog_title));
                builder.setMessage(R.string.force_upload_dialog_message);

                builder.setPositiveButton(R.string.override_dialog_button,
                        new OverrideUploadClickListener(this, remoteText));

                builder.setNegativeButton(R.string.cancel_dialog_button,
                        new CancelOverrideClickListener(this));

                AlertDialog dialog = builder.create();

                // Kept so that onStop or setActiveDialog can dismiss it.
                afterFetch.fetchListener.uploadListener.activity.currentDialog = dialog;

                dialog.show();
                break;
            default:
                throw new IllegalStateException("OnlineNote.saveOnline returned unexpected state!");
        }
    }
}
