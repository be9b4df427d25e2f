/*
 * Continues a first sync once the password for an existing remote note has been accepted. It links
 * the note to the remote copy and decrypts the remote text. Then it either applies that text at
 * once or lets the user choose between download, upload and keeping the local text. Each choice is
 * a separate listener that holds this callback and reaches the note and the activity through
 * fetchListener.urlClick.
 */
package com.bellatix.androie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.core.Crypto;
import model.Note;
import online.OnlineNote;

class FirstSyncCallback implements NotesListActivity.DoneCallback {

    final OnlineNoteFetchListener fetchListener;
    final OnlineNote remote;

    FirstSyncCallback(OnlineNoteFetchListener fetchListener, OnlineNote remote) {
        this.fetchListener = fetchListener;
        this.remote = remote;
    }

    @Override
    public void onDone() {
        // Online info is set before the choice; a failed decryption and both keep-local listeners
        // undo it with removeSync.
        fetchListener.urlClick.note.setOnlineInfo(remote.getSalt(), remote.getEtag(), remote.getLastModified());

        String newText;

        try {
            newText =
                    Crypto.decryptContent(
                            remote.getContent(),
                            fetchListener.urlClick.note.getPassword(),
                            remote.getSalt());
        } catch (Exception e) {
            e.printStackTrace();
            fetchListener.urlClick.note.removeSync();

            Toast.makeText(fetchListener.urlClick.activity.getApplicationContext(), R.string.sync_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        DialogInterface.OnClickListener downloadListener = new DownloadClickListener(this, newText);

        // No choice is offered when the local note is empty, already equals the normalized remote
        // text, or holds at most three characters after trimming. For example, a local text of
        // "ab" is simply replaced by the remote one.
        if (fetchListener.urlClick.note.isEmpty()
                || fetchListener.urlClick.note.getText(false).equals(Note.normalizeText(newText))
                || fetchListener.urlClick.note.getText(false).trim().length() <= 3) {
            // A null dialog and id 0 are passed, and DownloadClickListener reads neither.
            downloadListener.onClick(null, 0);

            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(fetchListener.urlClick.activity);

        builder.setTitle(R.string.first_sync_dialog_title);
        builder.setMessage(R.string.first_sync_dialog_message);

        builder.setPositiveButton(
                R.string.download_dialog_button, downloadListener);

        builder.setNeutralButton(R.string.upload_dialog_button,
                new UploadClickListener(this, newText));

        builder.setNegativeButton(R.string.cancel_dialog_button,
                new KeepLocalClickListener(this));

        // Dismissing the dialog without pressing a button counts as keeping the local text.
        builder.setOnCancelListener(new KeepLocalCancelListener(this));

        AlertDialog dialog = builder.create();

        // Stored so that onStop or setActiveDialog can dismiss it.
        fetchListener.urlClick.activity.currentDialog = dialog;

        dialog.show();
    }
}
