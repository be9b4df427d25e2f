/*
 * Edits one note whose text is split into tabs, holding every tab's text in memory and showing one
 * tab at a time in a single editor. onCreate loads the note from the application's list by row
 * index, builds a TabManager that splits the text on a hashed separator, and mirrors its tabs in
 * the action bar, whose TabSelectionListener forwards selections back to TabManager.selectTab.
 * EditorTextWatcher turns on the save item and refreshes the current tab title as the user types.
 * saveNote joins the tabs into one string and hands the note to the application. onPause
 * autosaves, deletes a nearly empty new note, or skips saving, depending on flags that the menu
 * actions set.
 */
package com.bellatix.androie;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import model.Note;
import app.core.AppResources;
import app.core.AppState;
import app.core.Analytics;
import app.core.Crypto;
import app.core.PinManager;
import app.core.SettingsFragment;
import app.core.UpdateChecker;

public class NoteActivity extends HostActivity {

	private TabManager tabManager;
	private NoteEditText noteEditor;
	private ActionBar actionBar;

	private Menu optionsMenu;
	/**
	 * True while the note is new and not yet saved; saveNote clears it. Together with note.isNew()
	 * it decides whether onPause deletes a nearly empty note and whether opening settings
	 * autosaves first.
	 */
	private boolean isNewNote=false;	
	/**
	 * Mirrors whether the delete-tab item is enabled, so onCreateOptionsMenu can rebuild the menu
	 * in the same state; it is true whenever more than one tab exists.
	 */
	private boolean canDeleteTab=false;
	/**
	 * Set when an action has already saved, deleted or discarded the note, so that the next
	 * onPause skips its autosave; onPause resets it to false.
	 */
	private boolean skipSaveOnExit=false;
	private volatile Note note;
	/**
	 * At most one dialog is tracked; setActiveDialog dismisses the previous one and onStop
	 * dismisses the current one.
	 */
	private AlertDialog activeDialog;
	
	private final String menuSaveDisabledKey = "menuSaveDisabled";
	/**
	 * Holds the joined text of all tabs, including edits not yet saved, so a recreated screen
	 * shows them instead of the stored note text.
	 */
	private final String noteContentKey = "computedNodeContent";
	private final String tabIndexKey = "selectedTabIndex";
	private final String cursorLocationKey = "currentCursorLocation";
	private final String rowIndexKey = "rowIndex";

	/**
	 * Static, so it is shared by every instance; onCreate records an analytics exception when two
	 * opens come less than 300 ms apart.
	 */
	private static long lastOpenTime = 0;
	/**
	 * Cleared when the user leaves by back, home or cancel. In onPause it does two jobs: while it
	 * is true, a configuration change skips the whole save path, and while it is false, an
	 * autosave with close-after-save enabled also finishes the screen.
	 */
	private boolean saveOnExit=true;
	/**
	 * Acts as the "no unsaved changes" flag: true means nothing to save. It starts true, is
	 * restored from saved state, goes false when the save item is enabled and true again when it
	 * is disabled.
	 */
	private boolean saveMenuDisabled = true;
	private EditorTextWatcher editorWatcher;

	public NoteActivity() {
		super();
	}


	/**
	 * Ids passed to Menu.add and matched in onOptionsItemSelected; disableMenuItem and
	 * enableMenuItem also check SAVE and DELETE_TAB to keep their flags in step.
	 */
	public static class MenuIds	{
		public static final int SETTINGS=100001, ABOUT=100003, FIND=100008;

		public static final int SAVE=110001, DELETE=110003,  SHARE=110004, CANCEL_TOP=110006, CANCEL_BOTTOM=110005, ADD_TAB=110007, DELETE_TAB=110008, SET_COLOR=110009;
	
	}
	
	private class EditorTextWatcher implements TextWatcher	{

		/**
		 * Tab titles are built from the first 200 characters, so only edits starting before index
		 * 201 mark the title dirty. For example, an edit at index 150 refreshes the title in
		 * afterTextChanged, but one at index 500 does not.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// the tab title only depends on the beginning of the text
			if (start < 201)	{
				titleDirty = true;
			} else {
				titleDirty = false;
			}
		}

		private boolean titleDirty = false;
		/**
		 * Set by TabManager.selectTab while it loads a tab's text into the editor, so that a
		 * programmatic setText does not count as a user edit and does not enable saving.
		 */
		private boolean mSuppressSaveMenuItemEnabled  = false;
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (!mSuppressSaveMenuItemEnabled)
				enableSaveMenuItem();

			// The flag is cleared after one refresh, so later edits deep in the text don't rebuild
			// the title again.
			if (titleDirty)	{
				tabManager.updateTabTitle();
				titleDirty = false;
			}
		}

		public void setSuppressChanges(boolean b) {
			mSuppressSaveMenuItemEnabled = b;
		}
	
	}
	
	/**
	 * Each bar tab gets one of these. A selection calls selectTab without suppression, so the
	 * editor's text is first stored into the previously selected tab.
	 */
	private class TabSelectionListener implements ActionBar.TabListener {
		public TabSelectionListener() {
			
			// Intentionally left blank, required.
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Intentionally left blank, required.
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			tabManager.selectTab(tab.getPosition(), false);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Intentionally left blank, required.
		}
	}

	/**
	 * Static and set on every onResume; nothing in this class reads it.
	 */
	public static long lastResumeTime;

	/**
	 * Removes the selected tab from both the bar and TabManager so their indexes stay aligned,
	 * then selects the tab before it. For example, deleting tab 2 of 3 selects tab 1, and deleting
	 * tab 0 selects the new tab 0. selectTab is told to suppress saving, so the editor text of the
	 * removed tab is not written into the shifted list.
	 */
	private void deleteCurrentTab() {

		int position = actionBar.getSelectedTab().getPosition();
		int newPosition = position - 1;
	
		/*in case user deletes tab zero*/
		if (position==0)
			newPosition = 0;
		
		actionBar.removeTabAt(position);
		tabManager.removeTab(position);
		tabManager.selectTab(newPosition, true);
		selectTabInBar(actionBar,newPosition);
		// Removing a tab shifts every later index, so all bar titles are rebuilt from TabManager.
		refreshTabTitles();

		/*switch to navigation mode NONE (no tabs) only when only one tab left*/
		if (tabManager.getTabCount()==1)	{
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			/*disable delete tab button*/
			if (optionsMenu != null)
				disableMenuItem(optionsMenu.findItem(MenuIds.DELETE_TAB));
		}

	}

	/**
	 * Dims the icon to alpha 65 of 255 and keeps saveMenuDisabled and canDeleteTab consistent with
	 * the item's state.
	 */
	private void disableMenuItem(MenuItem item)	{
		item.setEnabled(false);
		item.getIcon().setAlpha(65);
		if (item.getItemId()==MenuIds.SAVE)
			saveMenuDisabled = true;
		if (item.getItemId() == MenuIds.DELETE_TAB)
			canDeleteTab = false;
	}

	private void enableMenuItem(MenuItem item)	{
		item.setEnabled(true);
		item.getIcon().setAlpha(255);
		if (item.getItemId() == MenuIds.DELETE_TAB)
			canDeleteTab = true;

	}
	
	
	/**
	 * Acts only while saving is disabled and the menu exists, so repeated keystrokes don't touch
	 * the menu again.
	 */
	private void enableSaveMenuItem()	{
		if (saveMenuDisabled && optionsMenu != null)	{
			enableMenuItem(optionsMenu.findItem(MenuIds.SAVE));
			saveMenuDisabled = false;
		}
		
	}



	private boolean isSaveDisabled()	{
		return saveMenuDisabled;

	}


	/**
	 * Assumes the bar holds exactly as many tabs as TabManager, with matching indexes.
	 */
	private void refreshTabTitles() {
			
		for (int i=0;i<tabManager.getTabCount();i++)	{

			String tabTitle = tabManager.getTabTitle(i);
			
			actionBar.getTabAt(i).setText(tabTitle);
			
		}
				
	}


	/**
	 * If the TabManager's note id is not -1 and differs from the note's id, it records the
	 * exception, shows an error, and schedules a crash without saving. Otherwise it copies the
	 * joined tab text into the note, optionally moves the note to the top, and inserts it into the
	 * application. An IllegalStateException from setting the text or modified time shows a toast
	 * and returns before any flags or the menu change.
	 */
	private void saveNote(boolean finishAfter, boolean showToast)	{


		PinManager.getInstance().updateLastActivity();
			
		if (note.getId() != tabManager.getNoteId() && tabManager.getNoteId() != -1)	{
			Analytics.recordException(new RuntimeException("ERROR CAUGHT - Note unique id " + note.getId() + ", mismatches tabManger's note id " + tabManager.getNoteId()));
			Toast.makeText(getApplicationContext(), R.string.saving_note_error,
					Toast.LENGTH_LONG).show();

			/*schedule app for killing since it's in a bad state*/
			Handler killApp = new Handler();

			Runnable r = new Runnable()	{				
				@Override
				public void run() {
					// Thrown from a Runnable on the main looper, this Error is uncaught and ends
					// the process one second after the toast.
					throw new Error("app crashed, invalid state");
				}
			
			};
			
			killApp.postDelayed(r, 1000);
			return;
		} else {

			try	{
				
				// getContent also stores the editor's live text into the selected tab before
				// joining.
				note.setText(tabManager.getContent(), false);

				/* if setting "move notes to top after saving"
				is enabled then change last modified to current time */
				if (AppState.getInstance().shouldMoveChangedNotesToTop())	{
					note.setModified(System.currentTimeMillis(), true);
					PtApplication.getInstance().addNote(note,true);
				}


			} catch (IllegalStateException ex)	{
				Toast.makeText(getApplicationContext(), R.string.saving_failed_toast,
						Toast.LENGTH_LONG).show();
				return;
			}
			
		}
		
		PtApplication.getInstance().insertNewNote(note);
		
		isNewNote = false;

		if (showToast) {
			Toast.makeText(getApplicationContext(), R.string.saved_toast_text,
					Toast.LENGTH_SHORT).show();
		}
		
		if (optionsMenu != null)
			disableMenuItem(optionsMenu.findItem(MenuIds.SAVE));

		if(finishAfter)	{
			// Both flags are set before finish so that the onPause that follows does not save a
			// second time.
			saveOnExit=false;
			skipSaveOnExit=true;

			finish();
		} else {
			// getContent just stored the editor text, so the titles are refreshed to match it.
			refreshTabTitles();
		}
		
		
		
	}
	
	
	/**
	 * Keeps every tab's text in a list, while the editor holds the live text of the selected tab.
	 * That is why getContent and getCurrentTabContent copy the editor back into the list first.
	 * selectedIndex stays -1 until the first selectTab.
	 */
	private class TabManager	{
		
		public TabManager(long noteId, String wholeNoteContent)	{
			
			this.noteId = noteId;
			
			String separatorHash = null;
			try	{
				// The separator is the SHA-512 hex digest of the label. If hashing throws or the
				// digest differs from the expected constant, a toast is shown and the activity
				// finishes.
				separatorHash = Crypto.sha512Hex(separatorLabel);
				if (!separatorHash.equals("f47c13a09bfcad9eb1f81fbf12c04516e0d900e409a74c660f933e69cf93914e16bc9facc7d379a036fe71468bd4504f2a388a0a28a9b727a38ab7843203488c"))
					throw new Exception();
				
			} catch (Exception ex)	{
				Toast.makeText(NoteActivity.this, "ERROR: Device doesn't support encryption mechanisms required by this app!" , Toast.LENGTH_LONG).show();
				NoteActivity.this.finish();
			}
			
			this.separator = separatorHash;
			
			tabContents = new ArrayList<String>();

			// The separator is plain hex, so using it as a regex is harmless. The limit -1 keeps
			// empty tabs, also at the end. An empty note still yields one empty tab, so there is
			// always at least one tab.
			String[] tabContentsArr = wholeNoteContent.split(separator, -1);
			
			for (String tabContent : tabContentsArr)	{
				tabContents.add(tabContent);
			}
		
		}

		private final String separatorLabel = "-- tab separator --";

		private ArrayList<String> tabContents;
		private final String separator;
		private int selectedIndex = -1;
		private final long noteId;

		/**
		 * Takes the first non-blank line within the first 200 characters, falls back to "Empty
		 * Tab", shortens anything over 20 characters to 18 plus "...", and collapses whitespace.
		 * For example, for "  \nShopping list\nmilk" the first non-blank character is at index 3
		 * and the next newline at 16, which gives "Shopping list".
		 */
		private String makeTabTitle(String content)	{
			String tabTitle = "";
			
			int substringEnd = content.length() < 200 ? content.length() : 200;

			String firstLines = content.substring(0,substringEnd);
			
			for (int i=0; i< substringEnd;i++)	{
				if (!Character.isWhitespace(firstLines.charAt(i)))	{
					// The newline is searched only inside the 200-character slice, so a first line
					// longer than that ends at the slice end.
					int nextNewlineIndex = firstLines.indexOf('\n',i);
					tabTitle = firstLines.substring(i,nextNewlineIndex != -1 ? nextNewlineIndex : substringEnd);
					break;
				}
			}
			
			if (tabTitle.trim().length() == 0)
				tabTitle = "Empty Tab";
			
			if (tabTitle.length() > 20)
				tabTitle = tabTitle.substring(0, 18) + "...";
			
			return tabTitle.replaceAll("\\s+", " ").trim();
	
		}

		public void addTab(String content) {
			tabContents.add(content);
		}

		/**
		 * Joins the tabs with the separator between them, not after the last one. For example,
		 * tabs "a" and "b" give "a" + separator + "b", and a single tab is returned unchanged.
		 * Splitting this with limit -1 in the constructor gives back the same tabs.
		 */
		public String getContent() {
			
			if (selectedIndex!= -1)
				tabContents.set(selectedIndex, noteEditor.getText().toString());
			
			StringBuilder fullNoteContent = new StringBuilder();
			
			for (int i=0; i<tabContents.size(); i++)	{
				fullNoteContent.append(tabContents.get(i));
				if (i<(tabContents.size()-1)) {
					fullNoteContent.append(separator);
				}
			}

			return fullNoteContent.toString();
			
		}

		/**
		 * Requires a selected tab: with selectedIndex still -1, the list lookup throws.
		 */
		public String getCurrentTabContent() {
			
			if (selectedIndex!= -1)
				tabContents.set(selectedIndex, noteEditor.getText().toString());
			
			return tabContents.get(selectedIndex);
			
		}

		public long getNoteId()	{
			return noteId;
		}
		
		public int getTabCount() {
			return tabContents.size();
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public String getTabTitle(int index) {
			return makeTabTitle(tabContents.get(index));
		}

		/**
		 * Returns 0 before any tab is selected; otherwise it returns the editor's selection start.
		 */
		public int getCursorPosition() {
			if (selectedIndex==-1)
				return 0;
			else
				return noteEditor.getSelectionStart();
			
		}
	
		/**
		 * A position of 0 needs no change. Otherwise the cursor is set 300 ms later on the main
		 * looper, and only if the editor then holds at least that many characters.
		 */
		public void restoreCursor(final int cursorPosition) {
			
			if (selectedIndex==-1 || cursorPosition==0)
				return;
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()	{

				@Override
				public void run() {
					if (noteEditor.length() >= cursorPosition)
						noteEditor.setSelection(cursorPosition);
				}
			

			},300);
			
		}

		public void removeTab(int position) {
			tabContents.remove(position);
		}

		/**
		 * Sets selectedIndex and the note's stored tab index at once, but replaces the editor text
		 * only when the fade-out animation ends. If the tab no longer exists at that point, the
		 * note is saved and the screen closes.
		 */
		public void selectTab(final int index, boolean suppressSavingCurrent) {

			// keep the edits of the previously selected tab when switching tabs
			if (!suppressSavingCurrent && selectedIndex >= 0 && selectedIndex < actionBar.getTabCount() && selectedIndex != index)	{
				tabContents.set(selectedIndex, noteEditor.getText().toString());
				updateTabTitle();
			}
			
			selectedIndex = index;
			
			note.setSelectedTabIndex(index);
			
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_fade_out);

			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					// While suppressed, setText does not enable saving. Because its change starts
					// at index 0, the watcher still refreshes the new tab's title.
					editorWatcher.setSuppressChanges(true);

					try	{
						noteEditor.setText(tabContents.get(index));
					} catch (IndexOutOfBoundsException ex)	{
						// tab no longer exists: save and close the note
						NoteActivity.this.saveNote(true, false);
						return;
					}

					editorWatcher.setSuppressChanges(false);

					Animation fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_fade_in);


					noteEditor.startAnimation(fadeInAnim);

					
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public void onAnimationStart(Animation arg0) {
					
				}

			});


			noteEditor.startAnimation(fadeOutAnimation);

		}

		/**
		 * Builds the title from the editor's live text, not the stored list, and requires
		 * selectedIndex to be a valid bar index.
		 */
		public void updateTabTitle()	{
			
			actionBar.getTabAt(selectedIndex).setText(makeTabTitle(noteEditor.getText().toString()));
			
		}
	
	}
	
	
	/**
	 * Selects the index through the public API, then reaches through reflection into the action
	 * bar view's mTabScrollView and mTabSpinner fields. It calls setSelection(int, boolean) on the
	 * spinner's superclass so the collapsed spinner shows the same tab. A missing field stops it
	 * quietly, and any exception is ignored.
	 */
	private void selectTabInBar(ActionBar actionBar, int index) {
		 try {
			 // also select the item in the collapsed tab spinner via reflection
			 
            actionBar.setSelectedNavigationItem(index);

            View actionBarView = findViewById(getResources().getIdentifier("action_bar", "id", "android"));

            Field mTabScrollView = actionBarView.getClass().getDeclaredField("mTabScrollView");
            mTabScrollView.setAccessible(true);
            Object mTabScroll = mTabScrollView.get(actionBarView);
            if(mTabScroll == null) return;

            Field mTabSpinner = mTabScroll.getClass().getDeclaredField("mTabSpinner");
            mTabSpinner.setAccessible(true);
            Object spinner = mTabSpinner.get(mTabScroll);
            if(spinner == null) return;

            Class<?> spinnerClass = spinner.getClass().getSuperclass();

            Method method = spinnerClass.getDeclaredMethod("setSelection", int.class, boolean.class);
            method.invoke(spinner, index, true);
        } catch (final Exception ex) {
        }
	}


	/**
	 * Paints the note color, or the dark-mode override, on four views; exceptions such as a
	 * missing view are swallowed.
	 */
	public void applyBackgroundColors()	{
		
		try	{
			
		int color = note.getColor();
		
		// In dark mode the background is forced to 0xff333333; applyTypeface uses light
		// text to match.
		if (PtApplication.getInstance().isDarkMode())
			color = 0xff333333;
		
		findViewById(R.id.note_tab_text).setBackgroundColor(color);
		findViewById(R.id.note_linear_layout).setBackgroundColor(color);
		
		findViewById(R.id.search_bar).setBackgroundColor(color);
		findViewById(R.id.search_bar_and_noteview).setBackgroundColor(color);
		} catch (Exception ex)	{
			
		}
		
	}

	/**
	 * The query is trimmed, so an empty or blank search field, or an inactive search, passes null
	 * and clears the editor's highlighting.
	 */
	public void updateSearchTerm() {
		
		String text = null;
		
		if (PtApplication.getInstance().isSearchActive())
			text = ((EditText)findViewById(R.id.search_text)).getText().toString().trim();
		
		if (text == null || text.length() == 0)	{
			
			noteEditor.setSearchTerm(null);
			
		} else {
			noteEditor.setSearchTerm(text);
			
		}
		
	}

	/**
	 * Applies the font size from AppState in sp units to both the editor and the search field;
	 * failures are ignored.
	 */
	public void applyTextSize() {
		
		try	{
		((NoteEditText)findViewById(R.id.note_tab_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppState.getInstance().getFontSize()); 
		((EditText)findViewById(R.id.search_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppState.getInstance().getFontSize()); 
		}catch (Exception ex)	{}
		
		
	}


	/**
	 * Picks the typeface by AppState's index into AppResources' array; an index out of range
	 * throws and is swallowed like any other failure.
	 */
	public void applyTypeface() {
		
		try	{
			
			if (PtApplication.getInstance().isDarkMode())
				((TextView)findViewById(R.id.note_tab_text)).setTextColor(0xffdddddd);
			else
				((TextView)findViewById(R.id.note_tab_text)).setTextColor(Color.BLACK);
			
			((TextView)findViewById(R.id.note_tab_text)).setTypeface(AppResources.getInstance().typefaces[AppState.getInstance().getFontTypefaceIndex()]);
			((EditText)findViewById(R.id.search_text)).setTypeface(AppResources.getInstance().typefaces[AppState.getInstance().getFontTypefaceIndex()]);

		} catch (Exception ex)	{
			


		}
		
	}
	
	@Override
	public Menu getMenu()	{
		
		return optionsMenu;
		
	}

	@Override
	public void setActiveDialog(AlertDialog dialog) {
		
		if (activeDialog != null && activeDialog.isShowing())	{
			activeDialog.dismiss();
		}
		
		activeDialog = dialog;
		
	}

	/**
	 * Clearing saveOnExit before the default back handling means onPause still autosaves unsaved
	 * edits, and with close-after-save enabled, asks saveNote to finish.
	 */
	@Override
	public void onBackPressed() {
		saveOnExit = false;
		super.onBackPressed();
	}
	
	/**
	 * Reads saved state first, then loads the note by row index and finishes if there is none. It
	 * builds the tabs from saved content when present, otherwise from the note, and then creates
	 * the bar tabs and restores the tab and cursor. FLAG_SECURE keeps the window out of
	 * screenshots and non-secure displays.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);


		int savedTabIndex = -1, savedCursorPosition = 0;
		String savedNoteContent = null;
		
		if (savedInstanceState != null)	{
			
			saveMenuDisabled = savedInstanceState.getBoolean(menuSaveDisabledKey,false);
			
			savedNoteContent = savedInstanceState.getString(noteContentKey, null);
			
			savedTabIndex = savedInstanceState.getInt(tabIndexKey, -1);

			savedCursorPosition = savedInstanceState.getInt(cursorLocationKey, 0);
			
		}

		setContentView(R.layout.activity_note);

		// Show the Up button in the action bar.
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		/*instantiate note object*/
		Intent intent = getIntent();
		
		long currentTime = System.currentTimeMillis();
		
		if (currentTime < (lastOpenTime + 300)) {
			Analytics.recordException(new IllegalStateException("opening notes too fast: " + currentTime + " " + lastOpenTime));	
		}
		lastOpenTime = currentTime;
		
		// A save may have moved the note since the list started this screen, so a recreated
		// screen takes the index it saved.
		int rowIndex = savedInstanceState != null ? savedInstanceState.getInt(rowIndexKey, -1) : intent
				.getIntExtra("row_index", -1);

		note = PtApplication.getInstance().getNoteAt(rowIndex);
		
		if (note == null)	{
			finish();
			return;
		}
		
		long noteUniqueId = note.getId();

		if (note.isNew() && !note.isSaved())
			/*note was newly created*/
			isNewNote = true;

		
		saveOnExit = true;
		
		
		noteEditor = findViewById(R.id.note_tab_text);

		if (savedNoteContent!=null)	{
			tabManager = new TabManager(noteUniqueId, savedNoteContent);
		} else {
			tabManager = new TabManager(noteUniqueId,note.getText(false));
		}
		
		editorWatcher = new EditorTextWatcher();

			
		// Read before selectTab(0) below, because selectTab overwrites the note's stored index
		// with 0.
		int savedNoteTabIndex = note.getSelectedTabIndex();
		
		// Selecting tab 0 first makes selectedIndex valid before the bar is filled; suppression is
		// needed because there is no previous tab to store.
		tabManager.selectTab(0,true);
		
		noteEditor.addTextChangedListener(editorWatcher);
		

		if (tabManager.getTabCount()==1)	{
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		    this.canDeleteTab = false;
		} else {
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);   
		    this.canDeleteTab = true;
		}

		for (int i=0;i<tabManager.getTabCount();i++)	{
			actionBar.addTab(
					actionBar.newTab()
					.setText(tabManager.getTabTitle(i))
					.setTabListener(new TabSelectionListener()));
		}           

		// select tab
		if (tabManager.getTabCount() > 1 && savedTabIndex != -1) {
			tabManager.selectTab(savedTabIndex,true);
			selectTabInBar(actionBar,savedTabIndex);
		} else if(savedNoteTabIndex >= 0 && savedNoteTabIndex < tabManager.getTabCount())	{
			tabManager.selectTab(savedNoteTabIndex,true);
			selectTabInBar(actionBar,savedNoteTabIndex);
		}

		
		if (savedCursorPosition > 0)	{

			tabManager.restoreCursor(savedCursorPosition);
			
		}

		if (isNewNote)
			focusEditText(noteEditor,false);

		findViewById(R.id.search_close).setOnClickListener(new View.OnClickListener()	{
			
			@Override
			public void onClick(View v) {
				setSearchBarVisible(false, true);
			}
			
		});
		
		
		findViewById(R.id.search_bar_inner).setPadding(1, 1, 1, 1);
		findViewById(R.id.search_bar_inner).setBackgroundColor(0xffbbbbbb);
		
		EditText searchText = findViewById(R.id.search_text);
		// Each change to the search field updates the editor's highlighting right away.
		searchText.addTextChangedListener(new TextWatcher()	{


			@Override
			public void afterTextChanged(Editable s) {
				updateSearchTerm();	
			}
			

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

			
		});
		
	}

	/**
	 * Rebuilds every item by id. Save and delete-tab start enabled or dimmed according to
	 * saveMenuDisabled and canDeleteTab, and the find item's title reflects whether search is
	 * active when the menu is built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		optionsMenu = menu;
		
		MenuItem saveItem = optionsMenu.add(0,MenuIds.SAVE,0,R.string.menu_save).setIcon(R.drawable.ic_actionbar_save_white)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (saveMenuDisabled)
			disableMenuItem(saveItem);
		
		optionsMenu.add(0,MenuIds.CANCEL_TOP,0,R.string.menu_cancel).setIcon(R.drawable.ic_actionbar_cancel_white)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		optionsMenu.add(0,MenuIds.DELETE,0,R.string.menu_delete).setIcon(R.drawable.ic_actionbar_delete);

		optionsMenu.add(0,MenuIds.CANCEL_BOTTOM,0,R.string.menu_cancel).setIcon(R.drawable.ic_actionbar_cancel);

		optionsMenu
				.add(0, MenuIds.ADD_TAB, 0, R.string.menu_add_tab)
				.setIcon(R.drawable.ic_actionbar_add_tab);
		optionsMenu.add(0, MenuIds.DELETE_TAB, 0, R.string.menu_delete_tab).setIcon(R.drawable.ic_actionbar_delete_tab);
		
		optionsMenu.add(0, MenuIds.SET_COLOR, 0, R.string.popup_set_color)
			.setIcon(R.drawable.ic_palette);
				
		int searchIconTitle = PtApplication.getInstance().isSearchActive() ? R.string.menu_find_cancel : R.string.menu_find;
		
		optionsMenu.add(0, MenuIds.FIND, 0, searchIconTitle)
			.setIcon(R.drawable.ic_action_search);

		optionsMenu.add(0, MenuIds.SHARE, 0, R.string.menu_share)
				.setIcon(R.drawable.ic_actionbar_share);
		optionsMenu.add(0, MenuIds.SETTINGS, 0, R.string.menu_settings)
				.setIcon(R.drawable.ic_actionbar_settings);
		
		optionsMenu.add(0, MenuIds.ABOUT, 0, R.string.menu_about)
				.setIcon(R.drawable.ic_actionbar_about);

		
		if (canDeleteTab)	{
			MenuItem deleteTabMenuItem = optionsMenu.findItem(MenuIds.DELETE_TAB);
			enableMenuItem(deleteTabMenuItem);
		} else {
			MenuItem deleteTabMenuItem = optionsMenu.findItem(MenuIds.DELETE_TAB);
			disableMenuItem(deleteTabMenuItem);
		}
		
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    PtApplication.showMenuIconsForPanel(featureId, menu);

	    return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Unknown ids return false so the default handling runs; each handled action first refreshes
	 * the PIN activity timer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		PinManager.getInstance().updateLastActivity();
		
		if (item.getItemId() == android.R.id.home) {
			saveOnExit = false; // don't save
			finish();
		} else
		if (item.getItemId() == MenuIds.SAVE) {
			
			saveNote(AppState.getInstance().isCloseAfterSave(), true);
			
		} else 
		if (item.getItemId() == MenuIds.DELETE) {
			
			// The confirmation is told whether there is anything to lose: unsaved edits or
			// non-empty stored text. Its callback sets skipSaveOnExit so that onPause does not
			// save the deleted note.
			this.activeDialog = PtApplication.getInstance().confirmDeleteNote(NoteActivity.this, note, !isSaveDisabled() || !note.getText(false).isEmpty(), new NotesListActivity.DoneCallback() {
				
				@Override
				public void onDone() {
					skipSaveOnExit=true;
					NoteActivity.this.finish();
				}
				
			});


		} else
		if (item.getItemId() == MenuIds.SHARE) {
			try	{
			final Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			// Only the current tab's text is shared, after the editor's live text has been stored.
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					tabManager.getCurrentTabContent());

			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent,
					getResources().getText(R.string.share)));
			} catch (Exception ex)	{
				Toast.makeText(getApplicationContext(), R.string.sharing_failed,
						Toast.LENGTH_SHORT).show();
				
			}
		} else
		if (item.getItemId() == MenuIds.SETTINGS) {

			/*if setting autosave, auto-save and then apply settings*/
			if (AppState.getInstance().isAutoSave() && !isSaveDisabled() && !(note.isNew() && isNewNote))	{
				saveNote(false,false);
			}

			// The tab bar is switched off under the settings and reselects the tab when they close,
			// which reloads its text, so the editor's text is kept in the tab first.
			tabManager.getCurrentTabContent();

			/*start settings activity*/
			SettingsFragment.openSettings(this);
			setLockEnabled(false);
			
		} else
		if (item.getItemId() == MenuIds.ABOUT) {
			PtApplication.showAboutDialog(this);

		} else
		if (item.getItemId() == MenuIds.CANCEL_BOTTOM || item.getItemId() == MenuIds.CANCEL_TOP) {
			
			final DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					skipSaveOnExit=true;
					saveOnExit=false;
					NoteActivity.this.finish();
				}
			};
			
			// With unsaved edits the user must confirm; otherwise the callback runs at once with a
			// null dialog. Either way, both flags are set so onPause neither saves nor autosaves.
			if (!isSaveDisabled())	{
				
				// ask for confirm
				AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this);
				builder = builder.setTitle(getString(R.string.dialog_discard_changes_title)).setMessage(getString(R.string.dialog_discard_changes_message))
						.setPositiveButton(R.string.dialog_discard_changes_button_yes, callback);
				
				this.activeDialog = builder
				.setNegativeButton(
						R.string.dialog_discard_changes_button_no,
						new DialogInterface.OnClickListener()	{

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								 // just return 
								
							}
						
						}).create();

				
				activeDialog.show();
			} else {
				callback.onClick(null, 0);
			}
				
		} else
		/*add tab*/
		if (item.getItemId() == MenuIds.ADD_TAB)	{

			
			// Going from one tab to two switches the bar to tab mode and enables the delete-tab
			// item.
			if (tabManager.getTabCount()==1)	{
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);   
				enableMenuItem(optionsMenu.findItem(MenuIds.DELETE_TAB));
			}
			
			ActionBar.Tab newTab = actionBar.newTab().setTabListener(new TabSelectionListener());
			
			actionBar.addTab(newTab);

			// A new tab holds a single newline, so its title comes out as "Empty Tab".
			tabManager.addTab("\n");
			newTab.setText(tabManager.getTabTitle(tabManager.getTabCount()-1));

			// Passing false stores the editor's text into the previous tab before switching.
			tabManager.selectTab(tabManager.getTabCount()-1,false);

			/*select the new tab in the action bar as well*/
			selectTabInBar(actionBar, tabManager.getTabCount()-1);
			
			// Adding a tab counts as a change that needs saving, as does deleting one below.
			enableSaveMenuItem();
			
			
		} else if (item.getItemId() == MenuIds.DELETE_TAB)	{

			/*ask before deleting the current tab*/
			
			AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this);
			
			
			builder = builder.setTitle(getString(R.string.delete_tab_dialog_title)).setMessage(getString(R.string.delete_tab_dialog_message))
						.setPositiveButton(R.string.delete_tab_dialog_button, new DialogInterface.OnClickListener()	{

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								
								deleteCurrentTab();
								enableSaveMenuItem();
								

							}
						
						});
			
			this.activeDialog = builder
			.setNegativeButton(
					R.string.cancel_dialog_button,
					new DialogInterface.OnClickListener()	{

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							 // just return 
							
						}
					
					}).create();

			
			activeDialog.show();
			
			
			
			
		} else
		/*toggle search*/
		if (item.getItemId() == MenuIds.FIND)	{
	
			// Toggles the search bar according to its current visibility.
			boolean searchHidden = findViewById(R.id.search_bar).getVisibility()!=View.VISIBLE;

			setSearchBarVisible(searchHidden, true);

		} else
		// set page overlay color
		if (item.getItemId() == MenuIds.SET_COLOR) {
			this.activeDialog = showColorPicker(note);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Leaves early on a configuration change while saveOnExit is true; the screen's state then
	 * goes through onSaveInstanceState instead. Otherwise it deletes a new note left nearly empty,
	 * autosaves unsaved edits unless skipped, resets the skip flag, and hides the keyboard.
	 */
	@Override
	protected void onPause() {

		if (saveOnExit) {
			if (this.isChangingConfigurations())	{

				super.onPause();
				
				// the activity is being recreated, nothing to save yet
				return;	
			}

		}

		/*delete a new note that was left (almost) empty*/
	
		if (note.isNew() && isNewNote && tabManager.getContent().trim().length()<3){
			PtApplication.getInstance().removeNote(note);
			skipSaveOnExit = true;
		}

		
		if (!skipSaveOnExit && AppState.getInstance().isAutoSave() && !isSaveDisabled())	{
			// finishAfter is true when close-after-save is enabled and the user is leaving by
			// back, home or cancel.
			saveNote(AppState.getInstance().isCloseAfterSave() && !saveOnExit, true);
		}

		// Reset so that the next pause is judged afresh.
		skipSaveOnExit = false;

		hideKeyboard();

		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		lastResumeTime = System.currentTimeMillis();

		// When a PIN is required, the PIN screen is started and the rest is skipped, so appearance
		// and search are not applied on this resume.
		if (PinManager.getInstance().isPinRequired()) {
			startActivity(new Intent(this, EnterPinActivity.class));
			return; // don't show the note
		}
		
		PinManager.getInstance().updateLastActivity();
		
		applyTextSize();
		applyTypeface();
		applyBackgroundColors();

		// On roughly one resume in ten, an update check is scheduled one second later.
		if (Math.random() > .9)	{

			Handler updateCheckHandler = new Handler();

			Runnable updateCheck = new Runnable()	{

				@Override
				public void run() {

					UpdateChecker.checkForUpdates();
					
				}
			
			};

			updateCheckHandler.postDelayed(updateCheck, 1000);
		}
		
		// The search bar is shown with the list's query only when search is active, the query is
		// non-empty and this note has matches; otherwise it is hidden.
		if (PtApplication.getInstance().isSearchActive() && NotesListActivity.searchQuery.length()>0 && note.searchMatches > 0) {

			setSearchBarVisible(true,false);
			((EditText)findViewById(R.id.search_text)).setText(NotesListActivity.searchQuery);
			
		} else {

			setSearchBarVisible(false,false);
			
		}
	}

	/**
	 * Saves the joined tab text with unsaved edits, the tab index, the cursor position, and the
	 * note's current row index; onCreate reads all of them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(menuSaveDisabledKey, saveMenuDisabled);

		outState.putString(noteContentKey, tabManager.getContent());
		outState.putInt(tabIndexKey, tabManager.getSelectedIndex());
		outState.putInt(cursorLocationKey, tabManager.getCursorPosition());
		outState.putInt(rowIndexKey, PtApplication.getInstance().indexOfNote(note));

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Dismisses a showing dialog when the screen stops.
	 */
	@Override
	protected void onStop() {
		
		if (activeDialog != null && activeDialog.isShowing())	{
			activeDialog.dismiss();
		}

		super.onStop();
	}

}
