/*
 * Shows the app's notes as list rows and narrows them to the notes that match a search text. Each
 * notifyDataSetChanged makes rebuild pick the rows from the shared list again. The Filter only
 * delivers the query, and getView draws each row with the current font settings and the note's
 * colour and flags.
 */
package com.bellatix.androie;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import app.core.AppResources;
import app.core.AppState;
import model.Note;

/**
 * Rows of the note list. The list given to the constructor is PtApplication's live visibleNotes;
 * it is only read here. Without a search query the rows are that live list itself, so a note the
 * app has just added has its row at once (createNoteWithText relies on it); with a query they are
 * a filtered copy, rebuilt on every notifyDataSetChanged.
 */
public class NoteAdapter extends BaseAdapter implements Filterable {

    /** Number of characters of the text shown for a note without a title. */
    private static final int TEXT_START_LENGTH = 200;

    private final Activity activity;
    private final ArrayList<Note> notes;
    /**
     * Empty only until the constructor's rebuild replaces it.
     */
    private ArrayList<Note> shownNotes = new ArrayList<Note>();
    private String query = "";
    private Filter filter;

    public NoteAdapter(Activity activity, ArrayList<Note> notes) {
        this.activity = activity;
        this.notes = notes;
        // Without this the adapter would report zero rows until the first notifyDataSetChanged.
        rebuild();
    }

    @Override
    public int getCount() {
        return shownNotes.size();
    }

    /**
     * A position outside the shown rows throws ArrayIndexOutOfBoundsException, which
     * NotesListActivity.openNote catches.
     */
    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= shownNotes.size()) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return shownNotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the note's id as the row id; an out-of-range position throws here just as in
        // getItem.
        return ((Note) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled row is reused as it is; every view in it is set again below, so nothing
            // from its previous note remains.
            row = activity.getLayoutInflater().inflate(R.layout.note_list_item, parent, false);
        }
        Note note = (Note) getItem(position);

        TextView textView = row.findViewById(R.id.note_item_text);
        textView.setText(rowText(note));
        // Font size and typeface are read for each row, so a settings change shows on the next
        // redraw.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppState.getInstance().getFontSize());
        textView.setTypeface(AppResources.getInstance()
                .typefaces[AppState.getInstance().getFontTypefaceIndex()]);

        row.setBackgroundColor(note.getColor());
        row.findViewById(R.id.note_item_locked)
                .setVisibility(note.isLocked() ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.note_item_synced)
                .setVisibility(note.isSyncedOnline() ? View.VISIBLE : View.GONE);

        return row;
    }

    /**
     * The title; without one, "Locked note" for a locked note, else the start of its text.
     */
    private String rowText(Note note) {
        String title = note.getTitle();
        if (title != null && title.length() > 0) {
            return title;
        }
        if (note.isLocked()) {
            return activity.getString(R.string.locked_note);
        }
        String text = note.getText();
        if (text == null) {
            return "";
        }
        text = text.trim();
        // Example: a text of 250 characters after trimming shows its first 200; a title of ""
        // counts as no title.
        return text.length() > TEXT_START_LENGTH ? text.substring(0, TEXT_START_LENGTH) : text;
    }

    /**
     * The filter only passes the query on; the rows are picked on the main thread in
     * publishResults, where the live list is changed too.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // performFiltering runs off the main thread, so it doesn't touch the notes; a
                    // null constraint becomes the empty query.
                    results.values = constraint == null ? "" : constraint.toString();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Assigned before notifyDataSetChanged so that the rebuild it triggers uses
                    // the new query.
                    query = (String) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    /**
     * Clears the query, so every note shows with searchMatches 0.
     */
    public void prepareSearch() {
        query = "";
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The rows are rebuilt before the base class tells the list view, so getCount and getItem
        // already give the new rows when the list asks.
        rebuild();
        super.notifyDataSetChanged();
    }

    /**
     * With an empty query the live list shows and every searchMatches is 0; otherwise a copy holds
     * only the unlocked notes whose text holds the query, with the number of matches in
     * searchMatches.
     */
    private void rebuild() {
        // With an empty query shownNotes is the same list object as notes, so the loop below adds
        // nothing; it still runs to reset each note's searchMatches.
        shownNotes = query.length() == 0 ? notes : new ArrayList<Note>();
        for (Note note : notes) {
            if (query.length() == 0) {
                note.searchMatches = 0;
            } else if (note.isLocked()) {
                note.searchMatches = 0;
            } else {
                note.searchMatches = countMatches(note.getText(), query);
                if (note.searchMatches > 0) {
                    shownNotes.add(note);
                }
            }
        }
    }

    /**
     * Non-overlapping, case-insensitive matches of query in text. Example: "aa" in "AAAa" gives 2.
     */
    static int countMatches(String text, String query) {
        // An empty query counts 0 instead of matching at every position.
        if (text == null || query.length() == 0) {
            return 0;
        }
        int count = 0;
        int i = 0;
        while (i + query.length() <= text.length()) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                count++;
                // Jumping past the whole match keeps matches from overlapping: "aa" in "aaa"
                // counts 1, because after the match at 0 the next start is 2, and 2 + 2 exceeds 3.
                i += query.length();
            } else {
                i++;
            }
        }
        return count;
    }
}
