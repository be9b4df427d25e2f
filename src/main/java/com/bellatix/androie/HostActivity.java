/*
 * Base class for the app's activities that provides shared dialogs, search-bar handling and
 * lifecycle bookkeeping. Subclasses supply the active-dialog hook and their menu. The PIN, note
 * title and color dialogs check input in custom button listeners, update the note or PinManager,
 * and then refresh the host according to whether it is a NotesListActivity or a NoteActivity.
 * onCreate records the screen size and initializes AppResources and PinManager, which later calls
 * rely on. onResume, onPause and onDestroy keep the application's current-activity pointer on the
 * resumed instance.
 */
package com.bellatix.androie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.core.AppResources;
import app.core.AppState;
import app.core.PinManager;
import app.core.SettingsFragment;
import model.Note;

/**
 * All the common functions and fields of Activities 
 */
public abstract class HostActivity extends Activity {
	private PtApplication app;
	private int screenWidth, screenHeight;
	private boolean menuEnabled = true;


	
	/**
	 * f starts as pixels per dp. For the horizontal case, ratio is the screen width in dp, and
	 * widths above 320 dp grow the factor linearly. For example, 800 dp gives 1 + (480/480)*1.2 =
	 * 2.2 times the dp size, and 560 dp gives 1.6. Before onCreate, screenWidth is 0, so the
	 * factor stays 1.
	 */
	public float getScaledDimension(boolean horizontal) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		if (!horizontal)
			return f;
		float ratio = (float)screenWidth / f;
		f *= ratio > 320f ? 1f + (((ratio - 320f) / 480f) * 1.2f) : 1f;
		return f;
	}
	
	/**
	 * Clears the pointer only if it still refers to this instance. A newly resumed activity
	 * registers itself before the old one reaches onDestroy, and this check keeps that newer
	 * registration in place.
	 */
	private void clearCurrentActivity() {
		if (equals(app.getCurrentActivity()))
			app.setCurrentActivity(null);		
	}
	
	/**
	 * Every activity should override this
	 */
	public abstract void setActiveDialog(AlertDialog dialog);
	
	/**
	 * Every activity should override this
	 */
	public abstract Menu getMenu();
	
	/**
	 * Precondition: a PIN must already be set. showPinDialog picks between this dialog and
	 * showSetPinDialog so that the check holds.
	 */
	private void showChangePinDialog() {
		if (!PinManager.getInstance().isPinSet())
			throw new IllegalStateException("Can't change PIN if it isn't set");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final HostActivity activity = this;
				
		// inflate and create dialog
		final View pinView = View.inflate(this, R.layout.pin_change_dialog, null);
		builder.setTitle(getString(R.string.pin_change_dialog_title));
		builder.setView(pinView);
		// The no-op listener only makes the button appear. Its real handler is installed after
		// show() so that a failed check does not dismiss the dialog.
		builder.setPositiveButton(R.string.pin_button_change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;  // just to show button, overridden later
			}
		});
		builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}
		});

		final AlertDialog dialog = builder.create();
		
		setActiveDialog(dialog);
		
		dialog.show();
	    try {
			// Looks up the platform's internal title view by name at runtime. Centering it is
			// cosmetic, so a missing view or a thrown exception just leaves the title as it is.
			TextView t = dialog.findViewById(
					getResources().getIdentifier("alertTitle", "id", "android"));
			 if (t != null)
				 t.setGravity(Gravity.CENTER);
	    } catch (Exception e) {
	    }
	    
		// now override button
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText etOld = pinView.findViewById(R.id.pin_old);
						EditText et1 = pinView.findViewById(R.id.pin_set1);
						EditText et2 = pinView.findViewById(R.id.pin_set2);
						TextView errDescr = pinView.findViewById(R.id.pin_err_description);
						String pinOld = etOld.getText().toString();
						String pin1 = et1.getText().toString();
						String pin2 = et2.getText().toString();
						// Checks run in order: length, match, then old PIN. An empty new PIN skips
						// the length rule and means "remove the PIN". For example, new "12" fails
						// on length, while "" twice with a correct old PIN deletes it.
						if (pin1.length() != 0 && pin1.length() < 4)
							errDescr.setText(getString(R.string.pin_set_dialog_hastobe4pluslong));
						else if (!pin1.equals(pin2))
							errDescr.setText(getString(R.string.pin_set_dialog_dontmatch));
						else if (!PinManager.getInstance().checkPin(pinOld))
							errDescr.setText(getString(R.string.pin_set_dialog_incorrectoldpin));
						else {
							if (pin1.length() == 0) {
								PinManager.getInstance().setPin(null, true);
								// With no PIN left, locked-note protection is switched off as
								// well.
								AppState.getInstance().setProtectLockedNotes(false);
								Toast.makeText(activity, R.string.pin_delete_successful, Toast.LENGTH_SHORT).show();
							}
							else {
								PinManager.getInstance().setPin(pin1, true);
								Toast.makeText(activity, R.string.pin_change_successful, Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
							
							// Makes onPrepareOptionsMenu run again so the menu reflects the new
							// PIN state.
							activity.invalidateOptionsMenu();
						}
					}
				});		
	}

    /**
     * Blank or whitespace-only titles become null. The "cleared" toast shows only when the note
     * previously had a title, and non-null titles are cut to 200 characters; a 250-character title
     * keeps its first 200.
     */
    private void setNoteTitle(String title, Note note) {
		if (title != null && title.trim().length() == 0)	
			title = null;
		if (title == null && note.getTitle() != null)
			Toast.makeText(this, getString(R.string.dialog_set_title_clear_toast), Toast.LENGTH_SHORT).show();
		if (title != null) {
			if (title.length() > 200)
				title = title.substring(0, 200);
			Toast.makeText(this, getString(R.string.dialog_set_title_set_toast), Toast.LENGTH_SHORT).show();
		}
		
		note.setTitle(title);
		boolean isNotesListActivity = this instanceof NotesListActivity;
		// The list is refreshed, then the notes are reloaded if reorder mode is on.
		if (isNotesListActivity)
			((NotesListActivity)this).refreshList();
		if (isNotesListActivity)
			((NotesListActivity)this).reloadNotes(true);
	}
	
	public final void focusEditText(EditText et, boolean select) {
	    et.requestFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		// setSelection with a single index puts the cursor at the end of the text rather than
		// selecting a range.
		if (select) et.setSelection(et.getText().length());
	}

	/**
	 * Precondition: no PIN is set yet. A new PIN must be at least 4 characters, with no empty
	 * option as in the change dialog.
	 */
	private void showSetPinDialog() {
		if (PinManager.getInstance().isPinSet())
			throw new IllegalStateException("Can't set PIN if it's already set");
		final AlertDialog.Builder pinBuilder = new AlertDialog.Builder(this);
		final HostActivity activity = this;
		
		// inflate and create dialog
		final View pinView = View.inflate(this, R.layout.pin_set_dialog, null);
		pinBuilder.setTitle(getString(R.string.pin_set_dialog_title));
		pinBuilder.setView(pinView);
		pinBuilder.setPositiveButton(R.string.pin_button_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;  // just to show button, overridden later
			}
		});
		pinBuilder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}
		});
		final AlertDialog dialog = pinBuilder.create();
		
		setActiveDialog(dialog);
		
		dialog.show();
	    try {
			TextView t = dialog.findViewById(
					getResources().getIdentifier("alertTitle", "id", "android"));
			 if (t != null)
				 t.setGravity(Gravity.CENTER);
	    } catch (Exception e) {
	    }
	    
		// now override button
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText et1 = pinView.findViewById(R.id.pin_set1);
						EditText et2 = pinView.findViewById(R.id.pin_set2);
						TextView errDescr = pinView.findViewById(R.id.pin_err_description);
						String pin1 = et1.getText().toString();
						String pin2 = et2.getText().toString();
						if (pin1.length() < 4)
							errDescr.setText(getString(R.string.pin_set_dialog_hastobe4pluslong));
						else if (!pin1.equals(pin2))
							errDescr.setText(getString(R.string.pin_set_dialog_dontmatch));
						else {
							// the PIN is being set for the first time
							PinManager.getInstance().setPin(pin1, false);
							Toast.makeText(activity, R.string.pin_set_successful, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							
							activity.invalidateOptionsMenu();
						}
					}
				});			
	}
	
	public void showPinDialog() {
		// Settings are closed first so the PIN dialog is not shown over them.
		SettingsFragment.closeSettings(this);
		
		if (!PinManager.getInstance().isPinSet())
			showSetPinDialog();
		else
			showChangePinDialog();
	}
	
	/**
	 * Runs the optional task, then refreshes whatever the subclass displays. Hosts that are
	 * neither NotesListActivity nor NoteActivity only run the task.
	 */
	private synchronized void runAndRefresh(PtApplication.Task task) {
		if (task != null) task.run();
		if (this instanceof NotesListActivity)
			((NotesListActivity)this).refreshNotes();
		else if (this instanceof NoteActivity)
			((NoteActivity)this).updateSearchTerm();
	}
	
    public synchronized void setSearchBarVisible(boolean visible, boolean animate) {
    	setSearchBarVisibleThen(visible, animate, null);
    }
    
    /**
     * If the layout has no search bar, this returns at once and the task is never run. The
     * search-active flag and the menu title change immediately, but when animate is true the task
     * runs only after the fade ends.
     */
    public synchronized void setSearchBarVisibleThen(boolean visible, boolean animate, final PtApplication.Task task) {
    	final View searchBar = findViewById(R.id.search_bar);
    	if (searchBar == null)
    		return;
		Menu menu = getMenu();
		final MenuItem menuItem = menu == null ? null : menu.findItem(NoteActivity.MenuIds.FIND);
    	if (visible) {
    		PtApplication.getInstance().setSearchActive(true);
    		searchBar.setVisibility(View.VISIBLE);
    		if (animate) {
    			// Alpha is reset to 0 before fading in, so the bar does not jump if it was already
    			// partly visible.
    			searchBar.setAlpha(0.0f);
    			searchBar.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
    				@Override
    				public void onAnimationEnd(Animator animation) {
    					// Focus and the keyboard wait until the fade-in has finished.
    					focusEditText(searchBar.findViewById(R.id.search_text), true);
    					runAndRefresh(task);
    				}
    			});	
    		}
    		else { 
    			searchBar.setAlpha(1.0f);
    			runAndRefresh(task);
    		}
    		if (menuItem != null)
    			menuItem.setTitle(R.string.menu_find_cancel);
    	}
    	else {
    		PtApplication.getInstance().setSearchActive(false);
    		if (animate) {
    			searchBar.setAlpha(1.0f);
    			searchBar.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
    				@Override
    				public void onAnimationEnd(Animator animation) {
    					// The bar is set to GONE only after the fade-out, so it stays visible
    					// while it fades.
    					hideKeyboard();
    					searchBar.setVisibility(View.GONE);
    					runAndRefresh(task);
    				}
    			});	
    		}
    		else { 
    			searchBar.setAlpha(0.0f);
    			searchBar.setVisibility(View.GONE);
    			runAndRefresh(task);
    		}
    		if (menuItem != null)
    			menuItem.setTitle(R.string.menu_find);
    	}    	        
    }
    
    public final void hideKeyboard() {
		// getCurrentFocus() returns null when no view has focus; the resulting exception is
		// swallowed, so the call then does nothing.
		try { ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		} catch (Exception e) { }
    }
    
    public AlertDialog showTitleDialog(final Note note) {
		// Locked notes get a toast and a null return, so callers must handle a null dialog.
		if (note.isLocked()) {
			Toast.makeText(this, getString(R.string.unlock_the_note_before_setting_title), Toast.LENGTH_LONG).show();
			return null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_set_title_title));
		final EditText input = new EditText(this);
		if (note.getTitle() != null)
			input.setText(note.getTitle());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(input);

		builder.setPositiveButton(R.string.dialog_set_title_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;  // just to show button, overridden later
			}
		});
		builder.setNegativeButton(R.string.dialog_set_title_clear, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The negative button clears the title and lets the dialog close normally.
				setNoteTitle(null, note);
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = input.getText().toString();	
						// Whitespace-only input clears the title, and other input is stored
						// trimmed.
						if (title.trim().length() == 0)
							setNoteTitle(null, note);
						else
							setNoteTitle(title.trim(), note);
						dialog.dismiss();
					}
				});	
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down acts like the confirm button. Returning true consumes the key,
				// so no newline reaches the field.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&                    
						(keyCode == KeyEvent.KEYCODE_ENTER)) {              
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				}				
				return false;
			}
		});
		return dialog;
	}
    
    public AlertDialog showColorPicker(final Note note) {
		if (note.isLocked()) {
			Toast.makeText(this, getString(R.string.unlock_the_note_before_setting_color), Toast.LENGTH_SHORT).show();
			return null;
		}
		
		// Builds one swatch per palette color, in palette order, so a grid position indexes colors
		// directly.
		GridView gridView = new GridView(this);
		ArrayList<Drawable> colorSchemes = new ArrayList<>();
		Bitmap	coverBitmap = AppResources.getInstance().coverBitmap;
		int w = coverBitmap.getWidth();
		int h = coverBitmap.getHeight();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final int[] colors = PinManager.getInstance().getColorPalette();
		for (int i = 0; i < colors.length; i++) {
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			paint.setColor(colors[i]);
			// Fills an inner rectangle in the palette color, then draws the cover bitmap on top so
			// the color shows through its transparent parts. For a 128x128 cover, the rectangle is
			// 7,6 to 120,119.
			canvas.drawRect(	(int)(w * .0546875),
 								(int)(h * .046875), 
 								(int)(w * .9375), 
 								(int)(h * .9296875), 
 								paint);
			canvas.drawBitmap(coverBitmap, 0, 0, null);
			colorSchemes.add(new BitmapDrawable(getResources(), bmp));
		}

		gridView.setAdapter(new ArrayAdapter<Drawable>(this, R.layout.color_select_item, colorSchemes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a row only when the grid has no recycled view to reuse.
				if (convertView == null) 
					convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
									.inflate(R.layout.color_select_item, null);
				((ImageView)convertView.findViewById(R.id.color_select_imageview))
					.setImageDrawable(getItem(position));				
				return convertView;
			}
		});
		
		gridView.setNumColumns(3);
		// Vertical padding is 1.5 times the horizontal padding; a scaleForWidth of 2 gives 10 px
		// sideways and 15 px top and bottom.
		int paddingHoriz = (int)(AppResources.getInstance().scaleForWidth * 5);
		int paddingVert = (int)(paddingHoriz * 1.5);
        gridView.setPadding(paddingHoriz, paddingVert, paddingHoriz, paddingVert);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_select_color_title));
		builder.setView(gridView);
		final AlertDialog colorDialog = builder.create();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.e("aa",position +" "+id);
                // After setting the color, the list host redraws its list and a note host repaints
                // its background.
                note.setColor(colors[position]);        
                if (HostActivity.this instanceof NotesListActivity)                	
                	((NotesListActivity)HostActivity.this).refreshList();
                else if (HostActivity.this instanceof NoteActivity)
                	((NoteActivity)HostActivity.this).applyBackgroundColors();
                colorDialog.dismiss();
            }
        });
		colorDialog.show();
	    try {
			TextView t = colorDialog.findViewById(
					getResources().getIdentifier("alertTitle", "id", "android"));
			 if (t != null)
				 t.setGravity(Gravity.CENTER);
	    } catch (Exception e) { }
	    
		return colorDialog;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown while it is disabled.
		if (!menuEnabled) {
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);	    
	}
	

    @Override
    protected void onCreate(Bundle savedState) {
    	super.onCreate(savedState);
        app = (PtApplication)getApplicationContext();
        // Installed as the process-wide default handler, so it covers uncaught exceptions on every
        // thread, not just this activity's.
        Thread.setDefaultUncaughtExceptionHandler(
        		new PtApplication.CrashHandler(app));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size is captured once here and feeds getScaledDimension.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
	    // Both singletons are initialized here because later getInstance() calls in onResume and
	    // the dialogs depend on it.
	    AppResources.init(this);
	    PinManager.init(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
    	clearCurrentActivity();
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	clearCurrentActivity();
    }

    @Override
    protected void onResume() {
    	// Registers itself before super.onResume(), so the pointer is set by the time the activity
    	// is resumed.
    	app.setCurrentActivity(this);
    	super.onResume();
    	// Each resume starts a fresh PIN session.
    	PinManager.getInstance().resetSession();
    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Switches the PIN auto-lock; it is off while the settings are open.
	 */
	public void setLockEnabled(boolean enabled) {
		PinManager.getInstance().lockEnabled = enabled;
	}

	/**
	 * Back first closes the settings on the fragment back stack, as the platform does; the
	 * Robolectric host only finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		// popBackStackImmediate returns true when it popped an entry, so the default back action
		// runs only when the fragment back stack is empty.
		if (!getFragmentManager().popBackStackImmediate())
			super.onBackPressed();
	}

	public void setOptionsMenuEnabled(boolean enabled) {
		menuEnabled = enabled;
		// Invalidating makes onPrepareOptionsMenu run again, so the new flag takes effect
		// immediately.
		invalidateOptionsMenu();
	}
}
