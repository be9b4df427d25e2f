/*
 * Bound to the negative button of the first-sync dialog, with the same outcome as dismissing it.
 * The note loses its new online info, keeps its local text, and the list is redrawn.
 */
package com.bellatix.androie;

import android.content.DialogInterface;

class KeepLocalClickListener implements DialogInterface.OnClickListener {
    final FirstSyncCallback firstSync;

    KeepLocalClickListener(FirstSyncCallback firstSync) {
        this.firstSync = firstSync;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        firstSync.fetchListener.urlClick.note.removeSync();
        firstSync.fetchListener.urlClick.activity.refreshList();
    }
}
