/*
 * Shows the visible notes from PtApplication in a ListView through NoteAdapter. It keeps the empty
 * view, the search filter and reorder mode in step with that list. Changes made from menus and
 * dialogs go to the note or to PtApplication first, and are then shown through refreshList or
 * reloadAdapter. Online sync starts here and continues in the listener classes, which call back
 * into overlay, askPassword, downloadNote, saveAndUpload and refreshList. On each resume, onResume
 * opens at most one of the rating, upgrade, how-to and sync-hint dialogs, while the static prompt
 * flags and the stored prompt times decide when a donation dialog appears.
 */
package com.bellatix.androie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import app.core.AppResources;
import app.core.AppState;
import app.core.Analytics;
import app.core.Crypto;
import core.Helpers;
import app.core.PinManager;
import app.core.SettingsFragment;
import model.Note;
import online.OnlineNote;

/**
 * List screen for notes. It opens, creates, imports, searches, locks and syncs notes, and it hosts
 * the dialogs for these flows. The dialog it shows is kept in currentDialog so that setActiveDialog
 * and onStop can dismiss it.
 */
public class NotesListActivity extends HostActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A continuation that runs after a dialog or an online step succeeds. The sync listener
     * classes implement it to chain their steps.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Set by maybePromptDonate when the next prompt time is less than thirty minutes away. While
     * it is set, onBackPressed shows the donation dialog instead of leaving.
     */
    public static boolean promptSoon = false;
    /**
     * Set by maybePromptDonate when the next prompt time has passed. The task posted in onResume
     * shows the donation dialog when this flag is true.
     */
    public static boolean promptOverdue = false;

    /**
     * Static, so the trimmed query is shared by every instance of the activity.
     */
    public static String searchQuery = "";

    /**
     * Covers the screen during network calls. The sync listener classes in this package show it
     * and hide it again.
     */
    View overlay;
    private ListView listView;
    public AlertDialog currentDialog;
    private NoteAdapter adapter;
    /**
     * The last popup shown. It is kept so onStop can dismiss it.
     */
    private PopupMenu popupMenu;
    /**
     * True only while the long-press handler builds the note menu, and reset before that handler
     * returns.
     */
    private boolean itemLongPressed = false;

    private Menu optionsMenu;
    private View listOuter;
    private View noResultsLayout;
    private View emptyListLayout;
    /**
     * SHA-512 hex of the last imported text, so the same text imported again is skipped. It is
     * held per activity instance only.
     */
    private String lastImportHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps this window out of screenshots and out of the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_notes_list);

        listView = findViewById(R.id.list_of_notes);
        listOuter = findViewById(R.id.list_of_notes_outter);
        noResultsLayout = findViewById(R.id.no_results_layout);
        emptyListLayout = findViewById(R.id.empty_list_layout);
        overlay = findViewById(R.id.overlay);

        // The adapter wraps the list returned by refreshVisibleNotes. reloadAdapter later replaces
        // it in the same way.
        adapter = new NoteAdapter(this, PtApplication.getInstance().refreshVisibleNotes());
        listView.setAdapter(adapter);

        // ListView shows the empty layout when the adapter has no rows. Tapping that layout
        // creates a note.
        listView.setEmptyView(emptyListLayout);
        emptyListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewNote();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // While PinManager reports reorder mode, a tap goes to reorderNote with the tapped
                // position, and no note is opened.
                if (PinManager.getInstance().isReorderMode()) {
                    reorderNote(position);
                } else if (!itemLongPressed) {
                    openNote(position);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View clickedView,
                                           int position, long id) {

                // Returning false shows no menu while reorder mode is on, and the long press is not
                // consumed.
                if (PinManager.getInstance().isReorderMode()) {
                    return false;
                }

                // pointToPosition maps the row's coordinates inside the list to an adapter
                // position, or to -1 when no row is there.
                int pressedPosition = listView.pointToPosition((int) clickedView.getX(),
                        (int) clickedView.getY());
                itemLongPressed = true;

                // getChildAt needs the index among the visible children, so the first visible
                // position is subtracted. For example, a press on position 12 with position 10
                // first visible gives child 2.
                View view = listView.getChildAt(pressedPosition - listView.getFirstVisiblePosition());

                // With a -1 position or a missing child view, the long press is still consumed,
                // but no menu opens.
                if (pressedPosition != -1 && view != null) {
                    Note note = (Note) adapter.getItem(pressedPosition);
                    showNoteMenu(note, view);
                }
                itemLongPressed = false;

                return true;
            }

        });

        findViewById(R.id.search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchBarVisible(false, true);
            }
        });

        final EditText searchText = findViewById(R.id.search_text);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the list again with the trimmed text.
                searchQuery = searchText.getText().toString().trim();
                applySearchFilter();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;

        // These numeric ids must match the checks in onOptionsItemSelected. FIND, SETTINGS and
        // ABOUT come from NoteActivity.MenuIds.
        menu.add(Menu.NONE, 100006, Menu.NONE, R.string.menu_add_new_note)
                .setIcon(R.drawable.ic_action_new);
        menu.add(Menu.NONE, 100004, Menu.NONE, R.string.menu_add_existing)
                .setIcon(R.drawable.ic_actionbar_download);
        // While a search is active, the find item shows the cancel text instead.
        menu.add(Menu.NONE, NoteActivity.MenuIds.FIND, Menu.NONE, PtApplication.getInstance().isSearchActive() ? R.string.menu_find_cancel : R.string.menu_find)
                .setIcon(R.drawable.ic_action_search);
        menu.add(Menu.NONE, NoteActivity.MenuIds.SETTINGS, Menu.NONE, R.string.menu_settings).setIcon(
                R.drawable.ic_actionbar_settings);
        menu.add(Menu.NONE, 100009, Menu.NONE, R.string.menu_how_to)
                .setIcon(R.drawable.ic_actionbar_about);
        menu.add(Menu.NONE, NoteActivity.MenuIds.ABOUT, Menu.NONE, R.string.menu_about)
                .setIcon(R.drawable.ic_actionbar_about);

        // true when the pin item is highlighted, so the donate item is not
        boolean pinItemHighlighted = false;

        // The pin item appears only while no pin is set. It is bold dark red with a red icon if a
        // pin was never set, and plain with a gray icon otherwise.
        if (!PinManager.getInstance().isPinSet()) {
            if (!AppState.getInstance().getBoolean("prefWasPinEverSet", false)) {
                // Html.fromHtml gives the styled title, and setTitleCondensed keeps a plain text
                // version of it.
                menu.add(Menu.NONE, 100007, Menu.NONE, Html.fromHtml("<b><font color='#8B0000'>" + getString(R.string.menu_set_pin) + "</font></b>"))
                        .setIcon(R.drawable.ic_password_red)
                        .setTitleCondensed(getString(R.string.menu_set_pin));
                pinItemHighlighted = true;
            } else {
                menu.add(Menu.NONE, 100007, Menu.NONE, R.string.menu_set_pin).setIcon(
                        R.drawable.ic_password_gray);
            }
        }

        if (pinItemHighlighted) {
            menu.add(Menu.NONE, 100010, Menu.NONE, R.string.menu_donate).setIcon(
                    R.drawable.ic_donate_gray);
        } else {
            menu.add(Menu.NONE, 100010, Menu.NONE, Html.fromHtml("<b><font color='#8B0000'>" + getString(R.string.menu_donate) + "</font></b>"))
                    .setIcon(R.drawable.ic_donate_red)
                    .setTitleCondensed(getString(R.string.menu_donate));
        }

        menu.add(Menu.NONE, 100005, Menu.NONE, R.string.menu_exit).setIcon(
                R.drawable.ic_actionbar_exit);

        // Id 100002 is always shown in the action bar and is handled the same way as 100006.
        MenuItem item = menu.add(Menu.NONE, 100002, Menu.NONE, R.string.menu_new);
        item.setIcon(R.drawable.ic_actionbar_new_white);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening a menu panel ends reorder mode first.
        endReorderIfActive();
        PtApplication.showMenuIconsForPanel(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Imports shared text or a shared file from an intent that arrives while the activity
        // already exists.
        handleIncomingIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection first ends reorder mode if it is on, then calls updateLastActivity(), and only then is the
        // item handled.
        super.onOptionsItemSelected(item);

        endReorderIfActive();
        PinManager.getInstance().updateLastActivity();

        if (item.getItemId() == NoteActivity.MenuIds.SETTINGS) {
            SettingsFragment.openSettings(this);
            setLockEnabled(false);

        } else if (item.getItemId() == 100002
                || item.getItemId() == 100006) {
            resetSearchIfActive();
            addNewNote();

        } else if (item.getItemId() == 100009) {
            PtApplication.showHowToDialog(this);

        } else if (item.getItemId() == NoteActivity.MenuIds.ABOUT) {
            PtApplication.showAboutDialog(this);

        } else if (item.getItemId() == 100007) {
            showPinDialog();

        } else if (item.getItemId() == 100010) {
            PtApplication.showDonationOptionsDialog(NotesListActivity.this, true, null);

        } else if (item.getItemId() == 100005) {
            // Lock-and-exit needs a pin. Without one, a toast explains this and the pin dialog
            // opens.
            if (PinManager.getInstance().isPinSet()) {
                PinManager.getInstance().lockAndExit();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.pin_needed_to_lock,
                        Toast.LENGTH_LONG).show();

                showPinDialog();
            }

        } else if (item.getItemId() == 100004) {
            resetSearchIfActive();

            // An empty note is created to receive the download. It is saved and added to the list
            // only when the callback runs, after the sync succeeds.
            final Note note = new Note("");

            showNeverSyncedDialog(note, true, new DoneCallback() {
                @Override
                public void onDone() {
                    note.save();
                    PtApplication.getInstance().addNote(note, true);
                }
            });

        } else if (item.getItemId() == NoteActivity.MenuIds.FIND) {

            endReorderIfActive();

            // The check and the toggle hold the activity's monitor, the same lock that
            // reloadAdapter, refreshList and applySearchFilter take.
            synchronized (this) {
                // Search opens only if it is already active, so it can be closed, or if the list
                // has notes. Otherwise a toast says there is nothing to search.
                if (PtApplication.getInstance().isSearchActive() || adapter.getCount() > 0) {
                    // show is the opposite of the bar's current visibility, so this item toggles
                    // the bar.
                    boolean show = findViewById(R.id.search_bar).getVisibility() != View.VISIBLE;
                    adapter.prepareSearch();
                    setSearchBarVisibleThen(show, true, new PtApplication.Task() {
                        @Override
                        public void run() {
                            if (PtApplication.getInstance().isSearchActive()) {
                                final EditText searchText = findViewById(R.id.search_text);
                                searchQuery = searchText.getText().toString().trim();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Nothing to search.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The background is read from the dark-mode setting on every resume.
        updateBackground();

        // When a pin is required, EnterPinActivity is started and the rest of the resume work is
        // skipped.
        if (PinManager.getInstance().isPinRequired()) {
            startActivity(new Intent(this, EnterPinActivity.class));
            return;
        }

        boolean showedSpecialDialog = false;

        PinManager.getInstance().updateLastActivity();
        // Each resume ends reorder mode, closes any open search and reloads the adapter, so the
        // list starts unfiltered.
        PinManager.getInstance().endReorder();

        applyTextSize();

        boolean searchVisible = findViewById(R.id.search_bar).getVisibility() == View.VISIBLE;

        if (searchVisible) {
            setSearchBarVisible(false, false);
        }

        PtApplication.getInstance().setSearchActive(false);
        reloadAdapter();

        Handler handler = new Handler(Looper.getMainLooper());
        // Half a second later, the adapter is reloaded again if PtApplication.consumeListChanged
        // returns true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PtApplication.getInstance().consumeListChanged()) {
                    reloadAdapter();
                }
            }
        }, 500);

        // The launch intent keeps its extras until handleIncomingIntent removes them, so each
        // share is imported only once.
        handleIncomingIntent(getIntent());

        if (!PtApplication.getInstance().isDarkMode()) {
            final AppState appState = AppState.getInstance();
            // count is the number of earlier resumes in light mode. It is stored as count + 1
            // below.
            int count = appState.getInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", 0);

            // The rating dialog is due on counts 30, 80, 180, 680, 1180 and so on. For example,
            // count 680 gives 680 % 500 == 180.
            boolean show =
                    count == 30 || count == 80 || count % 500 == 180;

            if (show) {
                showedSpecialDialog = true;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the rate button has been tapped, HAS_RATED_GAME stays true and the
                        // dialog is not shown again.
                        if (!appState.getBoolean("HAS_RATED_GAME", false)) {
                            String title = getString(R.string.ask_for_rating_title);

                            String message =
                                    getString(R.string.ask_for_rating_message);

                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    appState.setBoolean("HAS_RATED_GAME", true);

                                    Helpers.openStoreRating(NotesListActivity.this);
                                }
                            };

                            Helpers.showRatingDialog(NotesListActivity.this, title, message, true,
                                    getString(R.string.ask_for_rating_button_no), getString(R.string.ask_for_rating_button_yes), null, clickListener);
                        }
                    }
                }, 700);
            }

            // The counter only moves on in light mode, so resumes in dark mode do not advance the
            // rating schedule.
            appState.setInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", count + 1);
        }

        // Both flags are cleared here, and maybePromptDonate in the chain below may set them
        // again.
        promptSoon = false;
        promptOverdue = false;

        // The chain opens at most one dialog, tried in this order: upgrade notice, how-to, sync
        // hint, donation check.
        if (!showedSpecialDialog) {

            // The upgrade notice shows once, and only when the previous version was below 33. The
            // flag key records that it was shown.
            if (PinManager.getInstance().getPreviousVersion() < 33 &&
                    !AppState.getInstance().getBoolean("prefUpgradeDialogForV33Shown_aalaaa", false)) {

                AppState.getInstance().setBoolean("prefUpgradeDialogForV33Shown_aalaaa", true);
                PtApplication.showUpgradeDialog(this, 33);

            } else if (!AppState.getInstance().getBoolean("wasHowToOpened", false)) {
                // Until the how-to has been opened, it appears on about 7% of resumes.
                if (Math.random() > 0.93) {
                    PtApplication.showHowToDialog(this);
                }
            } else if (!AppState.getInstance().getBoolean("wasEverSyncedOnline", false)) {
                int lastDayShown =
                        AppState.getInstance().getInt("lastDayWesoDialog", 0);
                int numTimesShown =
                        AppState.getInstance().getInt("prefNumTimesShownHintToPressLockIcon", 1);

                // The sync hint shows on about 3% of resumes, and only once more than 7 × 2^n days
                // have passed since the last one. n starts at 1 and goes up by one with each
                // showing. For example, after the first hint n is 2, so the next hint waits more
                // than 28 days.
                if (Math.random() > 0.97 && lastDayShown + Math.pow(2, numTimesShown) * 7 < Helpers.currentDay()) {
                    PtApplication.showSyncHintDialog(this);

                    // The day and the counter are stored only when the hint actually appears.
                    AppState.getInstance().setInt("lastDayWesoDialog", Helpers.currentDay());
                    AppState.getInstance().setInt("prefNumTimesShownHintToPressLockIcon", numTimesShown + 1);
                }
            } else {
                maybePromptDonate();
            }
        }

        // Runs once the donation manager is ready, which may be after onResume has returned.
        PtApplication.getDonationManager().runWhenReady(new PtApplication.Task() {
            @Override
            public void run() {
                // The year-end dialog needs a current activity and a NoteActivity resume within
                // the last minute.
                if (PtApplication.getInstance().getCurrentActivity() != null &&
                        NoteActivity.lastResumeTime > System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS) {
                    boolean show = false;

                    Time time = new Time(Time.getCurrentTimezone());
                    time.setToNow();

                    // The year-end dialog shows only on 30 or 31 December from 13:00 on. It is
                    // counted per year under a key with the year appended, and shows at most twice
                    // a year, at counts 0 and 1.
                    if (time.month == Calendar.DECEMBER) {
                        if (time.monthDay == 30 || time.monthDay == 31) {
                            if (time.hour > 12) {
                                show = true;
                            }
                        }
                    }

                    if (show) {
                        int numTimesShown =
                                AppState.getInstance().getInt("dwnsy49sazs" + time.year, 0);

                        if (numTimesShown <= 1) {
                            PtApplication.showDonationDialog(NotesListActivity.this, false, true);

                            AppState.getInstance().setInt("dwnsy49sazs" + time.year, numTimesShown + 1);
                        }
                    }
                }

                // The regular donation dialog opens when promptOverdue is set, under the same
                // recent-resume and current-activity checks.
                if (promptOverdue && NoteActivity.lastResumeTime > System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS
                        && PtApplication.getInstance().getCurrentActivity() != null) {
                    PtApplication.showDonationDialog(NotesListActivity.this, false, false);
                }
            }
        });
    }

    private void addNewNote() {
        // A new blank note starts as a single newline and is not saved here; it is opened in
        // NoteActivity.
        createNoteWithText("\n", false);
    }

    /**
     * forceSave is true only for imported text, which is saved before it is opened. The note is
     * opened at its index in the refreshed visible list.
     */
    private void createNoteWithText(String text, boolean forceSave) {
        final Note note = new Note(text);

        // moveToTop puts the new note first in allNotes; a sort order may place its row elsewhere.
        PtApplication.getInstance().moveToTop(note);

        if (forceSave) {
            note.save();
        }

        openNote(PtApplication.getInstance().refreshVisibleNotes().indexOf(note));
    }

    /**
     * Requires a synced and unlocked note, or throws IllegalStateException. Its caller,
     * DownloadCallback, runs only after the note's password has opened the remote copy, and a
     * decryption failure here is rethrown as IllegalArgumentException.
     */
    final void downloadNote(final Note note, final OnlineNote onlineNote) {
        if (!note.isSyncedOnline() || note.isLocked())
            throw new IllegalStateException();

        final String text;

        try {
            text = Crypto.decryptContent(onlineNote.getContent(), note.getPassword(),
                    onlineNote.getSalt());
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't decrypt");
        }

        // When the texts match after trimming and normalizing, only the stored etag and
        // modification time are refreshed, and no dialog opens.
        if (note.getText(false).trim().equals(
                Note.normalizeText(text).trim())) {
            Toast.makeText(getApplicationContext(), R.string.in_sync, Toast.LENGTH_SHORT).show();

            note.setSyncInfo(onlineNote.getEtag(), onlineNote.getLastModified());

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener postDownloadTask = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Writes the remote text, stamps it as modified now if the move-to-top setting is
                // on, stores the remote etag and time, and inserts the note into the list again.
                note.setText(text, true);

                if (AppState.getInstance().shouldMoveChangedNotesToTop()) {
                    note.setModified(System.currentTimeMillis(), false);
                }

                note.setSyncInfo(onlineNote.getEtag(), onlineNote.getLastModified());

                PtApplication.getInstance().insertNewNote(note);

                refreshList();

                Toast.makeText(getApplicationContext(), R.string.downloaded, Toast.LENGTH_SHORT)
                        .show();
            }
        };

        // An empty local note has nothing to lose, so the download is applied without asking.
        if (note.isEmpty()) {
            postDownloadTask.onClick(null, 0);
            return;
        }

        builder.setTitle(getString(R.string.down_sync_dialog_title));
        builder.setMessage(R.string.down_sync_dialog_message);
        builder.setPositiveButton(R.string.download_dialog_button,
                postDownloadTask);

        builder.setNegativeButton(R.string.cancel_dialog_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        currentDialog = builder.create();
        currentDialog.show();
    }

    private void handleIncomingIntent(Intent intent) {
        // An intent without extras, such as a plain launch, imports nothing.
        if (intent.getExtras() == null) {
            return;
        }

        String newNoteString = null;

        // When both are present, EXTRA_TEXT is used and EXTRA_STREAM is ignored.
        if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
            newNoteString = intent.getExtras().getString(Intent.EXTRA_TEXT);
        } else if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {

            BufferedReader r = null;

            try {
                Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                r = new BufferedReader(new InputStreamReader(
                        getContentResolver().openInputStream(uri)));

                StringBuilder sb = new StringBuilder();
                String line;

                // Every line gets a trailing newline, the last one included.
                while ((line = r.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                newNoteString = sb.toString();

                // keep only the body of a shared vNote file
                if (uri.toString().endsWith(".vnt") && newNoteString.startsWith("BEGIN:VNOTE")) {
                    int start = newNoteString.indexOf("ENCODING=QUOTED-PRINTABLE:");
                    int end = newNoteString.indexOf("DCREATED:");

                    if (start != -1 && end != -1) {
                        // 26 is the length of the ENCODING=QUOTED-PRINTABLE: marker, so the body
                        // starts right after it and ends before DCREATED:. The quoted-printable
                        // line breaks =0D=0A become newlines.
                        newNoteString =
                                newNoteString.substring(start + 26, end).replaceAll("=0D=0A", "\n");
                    }
                }

            } catch (Exception e) {
                // If reading fails, a toast is shown and the activity is finished.
                Toast.makeText(getApplicationContext(), R.string.failed_try_share,
                        Toast.LENGTH_LONG).show();

                finish();

            } finally {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Removing the extras keeps the same intent from being imported again on the next
        // onResume.
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_STREAM);

        resetSearchIfActive();

        endReorderIfActive();

        if (newNoteString != null) {
            // The hash of the trimmed text is compared with the last import. For example, sharing
            // the same text twice while this activity lives creates only one note.
            String hash = Crypto.sha512Hex(newNoteString.trim());
            if (lastImportHash != null && lastImportHash.equals(hash)) {
                return;
            }
            lastImportHash = hash;

            createNoteWithText(newNoteString, true);
        }
    }

    /**
     * Moves the time stored under nttafd to a midweek slot after 11:00 that is at least six days
     * away. It does this only when pinCounter % 4 is 2 or 3.
     */
    public static void adjustNextPromptTime() {
        boolean bigSpaces =
                PinManager.getInstance().pinCounter % 4 > 1;

        if (!bigSpaces)
            return;

        long time =
                AppState.getInstance().getLong("nttafd", -1);
        Date nextTime = new Date(time);

        // Date.getDay counts from 0 for Sunday. Friday and Saturday move back to Thursday, and
        // Sunday through Tuesday move forward to Wednesday.
        long weekday = nextTime.getDay();

        if (weekday > 4)
            time -= (weekday - 4) * 24 * 60 * 60 * 1000;
        else if (weekday < 3)
            time += (3 - weekday) * 24 * 60 * 60 * 1000;

        long hours = nextTime.getHours();

        // Before 11:00, the time moves forward by 11.5 minus the hour. For example, 08:20 gains
        // 3.5 hours and becomes 11:50.
        if (hours < 11)
            time += (11 + 0.5 - hours) * 60 * 60 * 1000;

        // Whole weeks are added until the time is at least six days ahead. Adding whole weeks
        // keeps the weekday.
        while (time - System.currentTimeMillis() < 6 * 24 * 60 * 60 * 1000)
            time += 7 * 24 * 60 * 60 * 1000;

        AppState.getInstance().setLong("nttafd", time);
    }

    /**
     * A locked note first asks for its password and then opens the same position again. An
     * unlocked note opens NoteActivity with the index from PtApplication.indexOfNote, not the
     * adapter position.
     */
    private void openNote(final int position) {
        final Note note;

        try {
            synchronized (this) {
                note = (Note) adapter.getItem(position);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            return;
        }

        if (note.isLocked()) {
            askPassword(note, false, false, null, new DoneCallback() {
                @Override
                public void onDone() {
                    Toast.makeText(getApplicationContext(), R.string.now_unlocked, Toast.LENGTH_SHORT).show();

                    openNote(position);
                }
            });

        } else {
            Intent intent = new Intent(this, NoteActivity.class);

            intent.putExtra("row_index", PtApplication.getInstance().indexOfNote(note));

            startActivity(intent);
        }
    }

    /**
     * Builds a new adapter on a fresh list from refreshVisibleNotes, rather than only notifying
     * the old adapter.
     */
    private synchronized void reloadAdapter() {
        adapter = new NoteAdapter(this, PtApplication.getInstance().refreshVisibleNotes());

        listView.setAdapter(adapter);

        refreshList();
    }

    /**
     * targetIndex is the tapped row. The note chosen when reorder started is moved there, and
     * reorder mode ends.
     */
    private void reorderNote(int targetIndex) {
        Note note = PinManager.getInstance().getReorderNote();

        PtApplication.getInstance().moveNote(note, targetIndex);

        endReorderIfActive();

        refreshList();
    }

    /**
     * Picks the next prompt time and stores it under nttafd. It is 6 to 7 days ahead when the last
     * prompt is over 18 days old and a coin flip agrees, and 18 to 21 days ahead otherwise.
     * adjustNextPromptTime may then move it.
     */
    public static void scheduleNextPrompt() {
        promptSoon = false;
        promptOverdue = false;

        long mean = (long) ((Math.random() + 6) * 24 * 60 * 60 * 1000);

        long late = (long) ((18 + Math.random() * 3) * 24 * 60 * 60 * 1000);

        long now = System.currentTimeMillis();
        // With no last prompt time stored under ltafd, the default is 30 days ago, so
        // longTimePassed is true.
        long lastTime =
                AppState.getInstance().getLong("ltafd", now - 30L * 24 * 60 * 60 * 1000);
        // For example, a last prompt 20 days ago makes longTimePassed true, and one 10 days ago
        // makes it false, so the later range is used.
        boolean longTimePassed = now - lastTime > 18L * 24 * 60 * 60 * 1000;

        boolean important = Math.random() > 0.5;

        boolean near = longTimePassed & important;

        if (near)
            AppState.getInstance().setLong("nttafd", now + mean);
        else
            AppState.getInstance().setLong("nttafd", now + late);

        adjustNextPromptTime();
    }

    /**
     * Returns true when reorder mode was ended, so callers such as onBackPressed can treat the event as
     * handled.
     */
    private boolean endReorderIfActive() {
        if (PinManager.getInstance().isReorderMode()) {
            PinManager.getInstance().endReorder();

            refreshList();

            return true;
        }

        return false;
    }

    /**
     * Hides the search bar when a search is active. It is called before a note is created or
     * imported.
     */
    private void resetSearchIfActive() {
        if (PtApplication.getInstance().isSearchActive()) {
            setSearchBarVisible(false, false);
        }
    }

    /**
     * Starts an upload or a download for a note already linked online. The overlay stays up until
     * the listener's result arrives.
     */
    private void syncNoteOnline(Note note, boolean upload) {
        if (!note.isSyncedOnline())
            throw new IllegalStateException("Trying to do upload or download on note that was never synced online.");

        if (note.isLocked()) {
            Toast.makeText(this, R.string.unlock_the_note, Toast.LENGTH_SHORT).show();
        } else if (upload) {
            overlay.setVisibility(View.VISIBLE);

            OnlineNote.saveOnline(note, new UploadOnlineListener(this, note));
        } else {
            overlay.setVisibility(View.VISIBLE);

            // A download looks the note up by its name.
            OnlineNote.getOnline(note.getName(), new DownloadOnlineListener(this, note));
        }
    }

    private void updateBackground() {
        if (PtApplication.getInstance().isDarkMode()) {
            // search and list only
            LinearLayout linearLayout = findViewById(R.id.search_bar_and_listview);

            // The null checks skip a layout that lacks this view. In dark mode the colour is an
            // opaque near-black.
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(0xff111111);
            }

        } else {
            LinearLayout linearLayout =
                    findViewById(R.id.search_bar_and_listview);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * An empty query or an inactive search clears the filter, so all visible notes show.
     */
    private synchronized void applySearchFilter() {
        if (adapter == null)
            return;

        if (searchQuery.length() == 0 || !PtApplication.getInstance().isSearchActive()) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(searchQuery);
        }

        refreshList();
    }

    /**
     * Stores the remote etag and text on the note, then saves the note online. A conflict here
     * only shows upload_failed, with no further attempt.
     */
    final void saveAndUpload(final Note note, OnlineNote onlineNote, String text) {
        note.setRemoteVersion(onlineNote.getEtag(), text);

        overlay.setVisibility(View.VISIBLE);

        OnlineNote.saveOnline(note, new OnlineNote.Callback() {
            @Override
            public void onResult(OnlineNote.Status state, OnlineNote entity) {
                overlay.setVisibility(View.GONE);

                switch (state) {
                    case SUCCESS:
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.uploaded) + note.getName(), Toast.LENGTH_SHORT).show();
                        note.markSynced();
                        break;
                    case DISCONNECTED:
                        Toast.makeText(NotesListActivity.this, R.string.lost_connection, Toast.LENGTH_SHORT).show();
                        break;
                    case MODIFIED_IN_BETWEEN:
                        Toast.makeText(NotesListActivity.this, R.string.upload_failed, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        throw new IllegalStateException("OnlineNote.saveOnline returned unexpected state!");
                }
            }
        });
    }

    /**
     * The empty layout shows only when there are no rows and no search is active, so a search
     * without hits keeps the list area visible. Visibility is changed only when it differs.
     */
    public synchronized void refreshList() {
        if (adapter == null)
            return;

        if (adapter.getCount() == 0 && !PtApplication.getInstance().isSearchActive()) {
            if (emptyListLayout.getVisibility() != View.VISIBLE)
                emptyListLayout.setVisibility(View.VISIBLE);

            if (listOuter.getVisibility() != View.GONE)
                listOuter.setVisibility(View.GONE);
        } else {
            if (emptyListLayout.getVisibility() != View.GONE)
                emptyListLayout.setVisibility(View.GONE);

            if (listOuter.getVisibility() != View.VISIBLE)
                listOuter.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sets promptOverdue when the time stored under nttafd has passed, and promptSoon when it is
     * less than 30 minutes away. Both need the lock to be enabled and donatedSubV33 to be false.
     */
    public static void maybePromptDonate() {
        promptSoon = false;
        promptOverdue = false;

        if (PinManager.getInstance().lockEnabled
                && !AppState.getInstance().getBoolean("donatedSubV33", false)) {
            long now = System.currentTimeMillis();

            long time =
                    AppState.getInstance().getLong("nttafd", -1);
            long lastTime =
                    AppState.getInstance().getLong("ltafd", -1);

            if (time == -1) {
                // When no time is stored, one is scheduled, and both flags stay false until a
                // later call.
                scheduleNextPrompt();
                return;
            }

            // For example, with the time set at 14:00, a call at 13:40 sets promptSoon and a call
            // at 14:05 sets promptOverdue.
            long nearTime = time - 30 * 60 * 1000;

            if (time < now)
                promptOverdue = true;
            else if (nearTime < now)
                promptSoon = true;

            if (promptOverdue || promptSoon) {
                // A prompt less than four days after the last one stored under ltafd is reported
                // to Analytics, and both flags are cleared. A missing last time (-1) never blocks
                // a prompt.
                if (now - lastTime < 4 * 24 * 60 * 60 * 1000) {
                    Analytics.recordException(new RuntimeException(
                            "asks too freq: " + now + ", " + time + ", " + lastTime));

                    promptSoon = false;
                    promptOverdue = false;
                }
            }
        }
    }

    /**
     * Asks for the online name of a note that was never synced. download picks the wording for
     * fetching a remote note into this note; otherwise the wording is for uploading it. The
     * callback runs once the whole sync chain succeeds.
     */
    public void showNeverSyncedDialog(final Note note, boolean download, final DoneCallback callback) {

        // Without a network connection only a toast appears.
        if (!PtApplication.getInstance().isNetworkConnected()) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // A locked encrypted note is unlocked first, and then the dialog opens again with the same
        // arguments.
        if (note.isEncrypted() && note.isLocked()) {
            askPassword(note, false, false, null, new DoneCallback() {
                @Override
                public void onDone() {
                    Toast.makeText(getApplicationContext(), R.string.now_unlocked, Toast.LENGTH_SHORT).show();
                    showNeverSyncedDialog(note, download, callback);
                }
            });

            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.never_synced_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (download) {
            builder.setTitle(R.string.never_synced_dialog_title_download);
            builder.setView(dialogView);
            ((TextView) dialogView.findViewById(R.id.input_url)).setText(R.string.never_synced_download_note);

        } else {
            builder.setTitle(R.string.never_synced_dialog_title_upload);
            builder.setView(dialogView);
            ((TextView) dialogView.findViewById(R.id.input_url)).setText(R.string.never_synced_dialog_message);
        }

        // UrlSyncClickListener reads the entered name from dialogView and starts the online
        // lookup.
        builder.setPositiveButton(R.string.sync_button, new UrlSyncClickListener(this, dialogView, note, callback, download));
        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * A popup with upload and download for a synced note. It is kept in popupMenu so onStop can
     * dismiss it.
     */
    public void showSyncMenu(final Note note, View view) {
        PopupMenu syncPopupMenu = new PopupMenu(NotesListActivity.this, view);

        PtApplication.showMenuIcons(syncPopupMenu.getMenu());

        syncPopupMenu.getMenu().add(Menu.NONE, 130000, Menu.NONE, R.string.upload_to_pt).setIcon(R.drawable.ic_popup_action_upload);
        syncPopupMenu.getMenu().add(Menu.NONE, 130001, Menu.NONE, R.string.download_from_pt).setIcon(R.drawable.ic_popup_action_download);

        syncPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 130000) {
                    syncNoteOnline(note, true);
                    return true;
                } else if (item.getItemId() == 130001) {
                    syncNoteOnline(note, false);
                    return true;
                }

                return false;
            }
        });

        syncPopupMenu.show();
        popupMenu = syncPopupMenu;
    }

    /**
     * Builds the long-press menu from the note's state. Item ids are 120000 plus an offset, and
     * the click handler uses the same base, so both must change together.
     */
    public void showNoteMenu(final Note note, View view) {
        PopupMenu notePopupMenu = new PopupMenu(NotesListActivity.this, view);

        PtApplication.showMenuIcons(notePopupMenu.getMenu());

        int key = 120000;

        notePopupMenu.getMenu().add(Menu.NONE, key + 13, Menu.NONE, R.string.popup_set_color).setIcon(R.drawable.ic_palette);
        notePopupMenu.getMenu().add(Menu.NONE, key + 14, Menu.NONE, R.string.popup_set_title).setIcon(R.drawable.ic_label);

        // No reorder item is added while reorder mode is already on.
        if (!PinManager.getInstance().isReorderMode()) {
            notePopupMenu.getMenu().add(Menu.NONE, key + 2, Menu.NONE, R.string.popup_reorder_notes).setIcon(R.drawable.ic_popup_reorder);
        }

        notePopupMenu.getMenu().add(Menu.NONE, key + 3, Menu.NONE, R.string.popup_delete).setIcon(R.drawable.ic_popup_action_delete);
        notePopupMenu.getMenu().add(Menu.NONE, key + 4, Menu.NONE, R.string.popup_share).setIcon(R.drawable.ic_popup_action_share);

        // A note never synced gets the first-sync item, and a synced note gets upload and
        // download.
        if (!note.isSyncedOnline()) {
            notePopupMenu.getMenu().add(Menu.NONE, key + 5, Menu.NONE, R.string.popup_never_synced).setIcon(R.drawable.ic_never_synced);
        } else {
            notePopupMenu.getMenu().add(Menu.NONE, key + 6, Menu.NONE, R.string.upload_to_pt).setIcon(R.drawable.ic_popup_action_upload);
            notePopupMenu.getMenu().add(Menu.NONE, key + 7, Menu.NONE, R.string.download_from_pt).setIcon(R.drawable.ic_popup_action_download);
        }

        // The encryption item depends on the state. A note that is not encrypted offers encrypt;
        // an encrypted note with its password in memory offers lock; an encrypted note without one
        // offers unlock.
        if (!note.isEncrypted()) {
            notePopupMenu.getMenu().add(Menu.NONE, key + 8, Menu.NONE, R.string.popup_encrypt).setIcon(R.drawable.ic_action_encrypt);
        } else if (note.getPassword() != null) {
            notePopupMenu.getMenu().add(Menu.NONE, key + 9, Menu.NONE, R.string.popup_lock).setIcon(R.drawable.ic_locked);
        } else {
            notePopupMenu.getMenu().add(Menu.NONE, key + 10, Menu.NONE, R.string.popup_unlock).setIcon(R.drawable.ic_unlocked);
        }

        if (note.isSyncedOnline()) {
            notePopupMenu.getMenu().add(Menu.NONE, key + 12, Menu.NONE, R.string.popup_remove_sync).setIcon(R.drawable.ic_popup_action_remove_sync);
        }

        if (note.isEncrypted()) {
            notePopupMenu.getMenu().add(Menu.NONE, key + 11, Menu.NONE, R.string.popup_remove_encryption).setIcon(R.drawable.ic_popup_action_remove_encryption);
        }

        notePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                PinManager.getInstance().updateLastActivity();
                int shift = 120000;

                if (item.getItemId() == shift + 2) {
                    // PinManager remembers this note, and the next tap on a row moves it to that
                    // row.
                    PinManager.getInstance().startReorder(note);
                    refreshList();
                    return true;
                }

                if (item.getItemId() == shift + 3) {
                    // A locked note can be deleted only when isProtectLockedNotes is false;
                    // otherwise the user is asked to unlock it.
                    if (note.isLocked() && AppState.getInstance().isProtectLockedNotes()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.please_unlock_the_note, Toast.LENGTH_LONG).show();
                    } else {
                        currentDialog = PtApplication.getInstance().confirmDeleteNote(NotesListActivity.this, note, true, new DoneCallback() {
                            @Override
                            public void onDone() {
                                refreshList();
                            }
                        });
                    }

                    return true;
                }

                if (item.getItemId() == shift + 4) {
                    try {
                        // A null text is treated as a note that must be unlocked first.
                        String text = note.getText(false);

                        if (text == null) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.has_to_be_unlocked, Toast.LENGTH_LONG).show();
                        } else {
                            Intent sharingIntent = new Intent();
                            sharingIntent.setAction(Intent.ACTION_SEND);

                            // Every occurrence of the fixed marker string is replaced with the
                            // export_new_tab text between blank lines before the note is shared.
                            text = text.replaceAll("f47c13a09bfcad9eb1f81fbf12c04516e0d900e409a74c660f933e69cf93914e16bc9facc7d379a036fe71468bd4504f2a388a0a28a9b727a38ab7843203488c",
                                    "\n\n" + getString(R.string.export_new_tab) + "\n\n");

                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sharingIntent.setType("text/plain");

                            startActivity(Intent.createChooser(
                                    sharingIntent,
                                    getResources().getText(R.string.share)));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.sharing_failed,
                                Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }

                if (item.getItemId() == shift + 5) {
                    // Once the first sync succeeds, the note is inserted again and the list is
                    // redrawn.
                    showNeverSyncedDialog(note, false, new DoneCallback() {
                        @Override
                        public void onDone() {
                            PtApplication.getInstance().insertNewNote(note);
                            refreshList();
                        }
                    });

                    return true;
                }

                if (item.getItemId() == shift + 6) {
                    syncNoteOnline(note, true);

                    return true;
                }

                if (item.getItemId() == shift + 7) {
                    syncNoteOnline(note, false);

                    return true;
                }

                if (item.getItemId() == shift + 8) {
                    showEncryptDialog(note, new DoneCallback() {
                        @Override
                        public void onDone() {

                        }
                    });

                    return true;
                }

                if (item.getItemId() == shift + 9) {
                    // Locking drops the in-memory password. The result of removeFirstHiddenNote
                    // picks the message that says whether the note is also hidden.
                    note.setPassword(null);

                    if (PtApplication.getInstance().removeFirstHiddenNote()) {
                        Toast.makeText(NotesListActivity.this, getString(R.string.now_locked_and_hidden), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NotesListActivity.this, getString(R.string.now_locked_line), Toast.LENGTH_LONG).show();
                    }

                    refreshList();

                    return true;
                }

                if (item.getItemId() == shift + 10) {
                    DoneCallback callback = new DoneCallback() {
                        @Override
                        public void onDone() {
                            Toast.makeText(getApplicationContext(), R.string.now_unlocked, Toast.LENGTH_SHORT).show();
                        }
                    };

                    // No remote copy is passed, so note.setPassword decides whether the password
                    // is right.
                    askPassword(note, false, false, null, callback);
                    return true;
                }

                if (item.getItemId() == shift + 11) {
                    // Removing encryption is refused while the note is locked.
                    if (note.isLocked()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.has_to_be_unlocked, Toast.LENGTH_SHORT).show();
                    } else {
                        note.removeEncryption();

                        Toast.makeText(getApplicationContext(), R.string.encryption_removed, Toast.LENGTH_SHORT).show();

                        refreshList();
                    }

                    return true;
                }

                if (item.getItemId() == shift + 12) {
                    // Removing the sync link is refused while the note is locked.
                    if (note.isLocked()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.has_to_be_unlocked, Toast.LENGTH_SHORT).show();
                    } else {
                        note.removeSync();

                        Toast.makeText(getApplicationContext(), R.string.sync_removed, Toast.LENGTH_SHORT).show();

                        refreshList();
                    }

                    return true;
                }

                if (item.getItemId() == shift + 13) {
                    // The colour dialog and the title dialog are both stored in currentDialog so
                    // they can be dismissed later.
                    currentDialog = showColorPicker(note);

                    return true;
                }

                if (item.getItemId() == shift + 14) {
                    currentDialog = showTitleDialog(note);

                    return true;
                }

                return false;
            }
        });

        notePopupMenu.show();
        popupMenu = notePopupMenu;
    }

    /**
     * With a search active, the current adapter is filtered again; otherwise it is rebuilt from
     * the visible notes. The inner lock is the same monitor that reloadAdapter takes, and Java
     * lets the same thread take it again.
     */
    public void refreshNotes() {
        if (PtApplication.getInstance().isSearchActive()) {
            applySearchFilter();
        } else {
            synchronized (this) {
                reloadAdapter();
            }
        }
    }

    /**
     * The password dialog used for opening, unlocking and syncing. With onlineNote set, a password
     * is right when it decrypts the remote content, and it then becomes the note's password.
     * Otherwise note.setPassword decides. On success the list is redrawn and callback runs.
     */
    public void askPassword(final Note note, boolean showTryAgain,
                            final boolean showOfferDifferent, final OnlineNote onlineNote, final DoneCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.enter_pass_dialog, null);

        builder.setTitle(getString(R.string.enter_pass_dialog_title));
        builder.setView(dialogView);

        final TextView tryAgainView =
                dialogView.findViewById(R.id.pass_dialog_text);
        final TextView offerDifferentView =
                dialogView.findViewById(R.id.try_different_pass_view);

        // showTryAgain shows the retry text. When showOfferDifferent is also true, that text says
        // the password changed and the offer to use a different one appears.
        if (showTryAgain) {
            tryAgainView.setVisibility(View.VISIBLE);

            if (showOfferDifferent) {
                tryAgainView.setText(R.string.changed_pass);
                offerDifferentView.setVisibility(View.VISIBLE);
            }
        }

        // The builder's listeners do nothing. The positive button is bound again after show, so a
        // wrong password keeps the dialog open.
        builder.setPositiveButton(R.string.ok_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog dialog = builder.create();

        currentDialog = dialog;

        // The dialog is shown only while PtApplication has a current activity.
        if (PtApplication.getInstance().getCurrentActivity() != null)
            dialog.show();

        // getButton returns null for a dialog that was never shown, and then no handler is bound.
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) == null)
            return;

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = ((EditText) dialogView.
                        findViewById(R.id.encrypt_with_password)).getText().toString();

                // Every entry is passed to Helpers.rememberPassword before it is checked.
                Helpers.rememberPassword(pass);

                boolean success;

                if (onlineNote != null) {
                    try {
                        Crypto.decryptContent(onlineNote.getContent(), pass, onlineNote.getSalt());
                        success = true;

                        // A local password that differs from the one that opens the remote copy is
                        // replaced, and a toast says so.
                        if (note.isEncrypted() && note.getPassword() != null && !note.getPassword().equals(pass)) {
                            Toast.makeText(NotesListActivity.this.getApplicationContext(),
                                    R.string.password_matches_online_password, Toast.LENGTH_LONG
                            ).show();
                        }

                        note.setPassword(pass);

                    } catch (Exception e) {
                        success = false;
                    }
                } else {
                    success = note.setPassword(pass);
                }

                if (!success) {
                    Toast.makeText(getApplicationContext(), R.string.wrong_pass_toast,
                            Toast.LENGTH_SHORT).show();
                    offerDifferentView.setVisibility(View.VISIBLE);
                } else {
                    dialog.dismiss();

                    refreshList();
                    callback.onDone();
                }
            }
        });

        // Pressing Enter in the password field acts like pressing OK.
        dialogView.findViewById(R.id.encrypt_with_password).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets a password on the note from two matching, non-empty entries. As in askPassword, the OK
     * button is bound again after show, so an error keeps the dialog open.
     */
    public void showEncryptDialog(final Note note, final DoneCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.encrypt_note_dialog, null);

        builder.setTitle(getString(R.string.encrypt_dialog_title));
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.encrypt_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog dialog = builder.create();

        currentDialog = dialog;

        if (PtApplication.getInstance().getCurrentActivity() != null)
            dialog.show();

        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) == null)
            return;

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText pass = dialogView.findViewById(R.id.password);
                EditText passConfirm = dialogView.findViewById(R.id.pass_confirm);

                String passStr = pass.getText().toString();
                String passConfirmStr = passConfirm.getText().toString();

                // For example, entries "abc" and "abd" show the mismatch message, while two empty
                // entries show only the empty-password message.
                if (passStr.equals(passConfirmStr) && passStr.length() != 0) {
                    note.setPassword(pass.getText().toString());

                    dialog.dismiss();

                    refreshList();

                    callback.onDone();

                } else {
                    View pleaseEnter = dialogView.findViewById(R.id.no_password);
                    View doNotMatch = dialogView.findViewById(R.id.no_match);
                    doNotMatch
                            .setVisibility(!passStr.equals(passConfirmStr) ? View.VISIBLE
                                    : View.GONE);
                    pleaseEnter
                            .setVisibility(passStr.length() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Null until onCreateOptionsMenu has run.
     */
    @Override
    public Menu getMenu() {
        return optionsMenu;
    }

    /**
     * Dismisses a dialog that is still showing before the new one takes its place, so at most one
     * tracked dialog stays open.
     */
    @Override
    public void setActiveDialog(AlertDialog dialog) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = dialog;
    }

    public void applyTextSize() {
        int fontSize = AppState.getInstance().getFontSize();
        // The search field is a bit smaller than the stored font size: 2 sp less from 14 up and 1
        // sp less below. For example, 16 gives 14 and 12 gives 11.
        int textSize =
                fontSize - (fontSize >= 14 ? 2 : 1);

        EditText searchText = findViewById(R.id.search_text);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        searchText.setTypeface(AppResources.getInstance().typefaces[AppState.getInstance().getFontTypefaceIndex()]);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * When onlyIfReorderMode is false, the visible notes always refresh; when it is true, they
     * refresh only during reorder mode.
     */
    public void reloadNotes(boolean onlyIfReorderMode) {
        if (!onlyIfReorderMode || PinManager.getInstance().isReorderMode()) {
            PtApplication.getInstance().refreshVisibleNotes();
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        // Back order: end reorder mode if on, then close search, then the donation prompt when promptSoon
        // is set, and only then the default action.
        if (!endReorderIfActive()) {
            if (PtApplication.getInstance().isSearchActive()) {
                setSearchBarVisible(false, true);

            } else if (promptSoon) {
                PtApplication.showDonationDialog(this, true, false);

            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onStop() {
        // Dismisses the last popup and any dialog still showing before the activity stops.
        if (popupMenu != null)
            popupMenu.dismiss();

        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();

        super.onStop();
    }

}
