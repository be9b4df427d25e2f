/*
 * Runs when the first-sync choice dialog is dismissed without a button. It removes the online info
 * FirstSyncCallback set, keeps the local text and redraws the list.
 */
package com.bellatix.androie;

import android.content.DialogInterface;

class KeepLocalCancelListener implements DialogInterface.OnCancelListener {
    final FirstSyncCallback firstSync;

    KeepLocalCancelListener(FirstSyncCallback firstSync) {
        this.firstSync = firstSync;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        firstSync.fetchListener.urlClick.note.removeSync();
        firstSync.fetchListener.urlClick.activity.refreshList();
    }
}
