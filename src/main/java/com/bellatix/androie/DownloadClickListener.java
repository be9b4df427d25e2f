/*
 * Applies the decrypted remote text of a first sync to the local note. It runs either from the
 * Download button or directly from FirstSyncCallback with a null dialog. It writes the text, can
 * move the note to the top, saves it and tells the user. Then it redraws the list and runs the
 * DoneCallback that was given to showNeverSyncedDialog.
 */
package com.bellatix.androie;

import android.content.DialogInterface;
import android.widget.Toast;

import app.core.AppState;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final FirstSyncCallback firstSync;
    final String text;

    DownloadClickListener(FirstSyncCallback firstSync, String text) {
        this.firstSync = firstSync;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        firstSync.fetchListener.urlClick.note.setText(text, true);

        // Only when the move-to-top setting is on is the modified time set to now and the note
        // added to the list again.
        if (AppState.getInstance().shouldMoveChangedNotesToTop()) {
            firstSync.fetchListener.urlClick.note.setModified(System.currentTimeMillis(), false);

            PtApplication.getInstance().addNote(firstSync.fetchListener.urlClick.note, false);
        }

        firstSync.fetchListener.urlClick.note.applyChanges();
        firstSync.fetchListener.urlClick.note.save();

        Toast.makeText(firstSync.fetchListener.urlClick.activity,
                firstSync.fetchListener.urlClick.activity.getString(R.string.first_sync_message_line1) +
                        "\nwww.BellaTix.com" + firstSync.fetchListener.urlClick.note.getName(),
                Toast.LENGTH_LONG)
                .show();

        firstSync.fetchListener.urlClick.activity.refreshList();

        // This callback is the one held by UrlSyncClickListener. It is skipped when null.
        if (firstSync.fetchListener.urlClick.callback != null) {
            firstSync.fetchListener.urlClick.callback.onDone();
        }

        // Once this flag is true, onResume stops offering the sync hint and moves on to the
        // donation check.
        AppState.getInstance().setBoolean("wasEverSyncedOnline", true);
    }
}
