/*
 * Boots the app under Robolectric against a local note server and prints the list screen to
 * standard output. The server is started with port 0 and its chosen port is read back. The
 * androie.server property is pointed at it, so OnlineNote connects there. NotesListActivity is
 * then built and resumed, the main looper is drained, and the empty-list view's text or each row's
 * text is printed. The server is stopped in finally even when setup fails.
 */
package com.bellatix.androie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import noteserver.NoteServer;

/**
 * Starts the app as its user finds it: the stand-in note server on 127.0.0.1, the server setting
 * pointing at it, PtApplication and the launcher NotesListActivity created and resumed. Prints
 * what the list screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        NoteServer server = NoteServer.start(0);
        System.setProperty("androie.server", "http://127.0.0.1:" + server.getPort());
        try {
            NotesListActivity activity = Robolectric.buildActivity(NotesListActivity.class).setup().get();
            // Runs work posted to the main thread during setup, so the list is filled before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = activity.findViewById(R.id.list_of_notes);
            System.out.println("Note server: " + System.getProperty("androie.server"));
            System.out.println("Screen: " + activity.getTitle());
            if (list.getAdapter().getCount() == 0)
                System.out.println(text(activity.findViewById(R.id.empty_list_layout)));
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println("- " + text(list.getAdapter().getView(i, null, list)));
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first concatenation of the texts of all TextViews, with no separator between them.
     */
    private static String text(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
