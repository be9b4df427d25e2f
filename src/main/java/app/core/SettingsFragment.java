/*
 * Shows the user preferences as a fragment slid over the activity's root layout, and restores the
 * activity's state when it leaves. The static openSettings records the hide-locked-notes setting
 * and whether tabs navigation was active in two static fields, turns tabs off and adds the
 * fragment to the back stack; closeSettings removes it through a back press. onDetach reads those
 * fields to restore tabs and to refresh notes only when the hide setting changed, so openSettings
 * must run before the fragment is detached. onResume rebuilds the PIN, sort-order and auto-lock
 * preference state each time the fragment returns to the foreground.
 */
package app.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bellatix.androie.HostActivity;
import com.bellatix.androie.NoteActivity;
import com.bellatix.androie.NotesListActivity;
import com.bellatix.androie.PtApplication;
import com.bellatix.androie.R;
import com.bellatix.androie.other.DisablebleCheckBoxPreference;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsFragment extends PreferenceFragment{

    public static void openSettings(Activity activity){

        // hide locked notes (will apply settings only if it was changed)
        hideLockedNotesAtOpen = AppState.getInstance().isHideLockedNotes();

        // disable tabs mode if enabled
        if(activity.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS){
            // Tabs navigation is switched off while settings cover the screen, and the flag set
            // here lets onDetach switch it back on.
            activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            tabsModeWasActive = true;
        }
        else tabsModeWasActive = false;

        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The enter animation is slide_in_right and the pop-exit animation is slide_out_left, so
        // the panel slides in on open and out on back press; the other two slots use 0.
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, 0, 0, R.animator.slide_out_left);
        // The fragment is added, not swapped in, so the activity's own content stays beneath it in
        // root_layout.
        fragmentTransaction.add(activity.findViewById(R.id.root_layout).getId(), new SettingsFragment());
        // Putting the transaction on the back stack lets a back press undo it, which is how
        // closeSettings removes the panel.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public static boolean closeSettings(Activity activity){

        // Any fragment found in root_layout counts as settings being open; true tells the caller
        // that the back press was used up here.
        Fragment fragment = activity.getFragmentManager().findFragmentById(activity.findViewById(R.id.root_layout).getId());
        if(fragment != null){
            activity.onBackPressed();
            return true;
        }
        else return false;
    }

    /**
     * Snapshot taken in openSettings; it is static because it is set before the fragment instance
     * exists.
     */
    private static boolean hideLockedNotesAtOpen;
    private static boolean tabsModeWasActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Paints the configured background color over the activity content that stays beneath this
        // added fragment.
        view.setBackgroundColor(getResources().getColor(R.color.background_color));
        addPreferencesFromResource(R.xml.user_preferences);

        Activity activity = this.getActivity();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard that the activity below still had open.
        input.hideSoftInputFromWindow(activity.findViewById(R.id.root_layout).getWindowToken(), 0);

        return view;
    }

    @Override
    public void onDetach() {
        // The host must be a HostActivity, or this cast throws.
        HostActivity activity = (HostActivity) this.getActivity();

        // turn auto-lock back on
        activity.setLockEnabled(true);

        // re-enable tabs mode if was before
        if(tabsModeWasActive) getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // check if hide locked notes changed
        boolean hideLockedNotesNow = AppState.getInstance().isHideLockedNotes();
        // Refreshes only on a real change, for example false when settings opened and true now.
        if(hideLockedNotesAtOpen != hideLockedNotesNow) {
            PtApplication.getInstance().refreshVisibleNotes();
            if(activity instanceof NotesListActivity) ((NotesListActivity) activity).refreshList();
        }

        // apply preference text size
        if(activity instanceof NoteActivity) {
            // Text size and typeface may have changed in settings, so the note screen applies both
            // again.
            NoteActivity noteActivity = (NoteActivity) activity;
            noteActivity.applyTextSize();
            noteActivity.applyTypeface();
        }
        else if(activity instanceof NotesListActivity) {
            // The list screen refreshes, applies the new text size, and then reloads its notes
            // with false as the argument.
            NotesListActivity notesListActivity = (NotesListActivity) activity;
            notesListActivity.refreshList();
            notesListActivity.applyTextSize();

            notesListActivity.reloadNotes(false);
        }

        // The activity work above runs before super.onDetach.
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // PIN state is refreshed first so that isPinSet reflects a PIN set through the dialog
        // while settings were open.
        PinManager.getInstance().refresh();

        // modify PIN code preference depending on setting status
        try {
            // All setup below runs in one try block, and an exception from any step skips every
            // later step without notice.
            Preference pinPreference = findPreference(getString(R.string.setting_pin_key));

            if (PinManager.getInstance().isPinSet()) {
                // With a PIN set, the preference offers to change it; without one, it offers to
                // set one.
                pinPreference.setTitle(R.string.setting_change_pin);
                pinPreference.setSummary(R.string.setting_change_pin_description);

                // a PIN set since the last resume lifts the force-disable below
                DisablebleCheckBoxPreference protectLockedPref = (DisablebleCheckBoxPreference) findPreference(getString(R.string.setting_protect_locked_notes_key));
                protectLockedPref.setForceDisabled(false);
                protectLockedPref.setEnabled(true);
            } else {
                pinPreference.setTitle(R.string.setting_set_pin);
                pinPreference.setSummary(R.string.setting_set_pin_description);

                // if PIN code not set, disable 'protect locked notes' preference
                if (!PinManager.getInstance().isPinSet()) {
                    DisablebleCheckBoxPreference protectLockedPref = (DisablebleCheckBoxPreference) findPreference(getString(R.string.setting_protect_locked_notes_key));
                    protectLockedPref.setEnabled(false);
                    protectLockedPref.setForceDisabled(true);
                    // While no PIN is set, tapping the disabled checkbox shows a toast asking the
                    // user to set the PIN first.
                    protectLockedPref.setDisabledClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Toast.makeText(getActivity(), R.string.set_the_pin_before_changing_this_preference, Toast.LENGTH_LONG).show();
                            return false;
                        }
                    });
                }
            }

            pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((HostActivity) getActivity()).showPinDialog();
                    return true;
                }
            });

            // below code version 14, keep "Move changed notes to top" and tie it to the sort order
            if (PinManager.getInstance().getCodeVersion() < 14) {
                // when sort order changes, enable "Move changed notes to top" only for sort order index 0
                final Preference sortOrderPreference = findPreference(getString(R.string.sort_order_index_key));
                sortOrderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the list's value string, so "0" enables the checkbox and "2"
                        // disables it.
                        findPreference((getString(R.string.move_changed_notes_to_top_key))).setEnabled(Integer.parseInt(newValue.toString()) == 0);
                        return true;
                    }
                });

                // initial state: enabled only when the sort order index is 0
                findPreference(getString(R.string.move_changed_notes_to_top_key)).setEnabled(AppState.getInstance().getSortOrderIndex() == 0);
            } else {
                // remove setting "Move changed notes to top" if code >= 14 version
                CheckBoxPreference movePref = (CheckBoxPreference) findPreference(getString(R.string.move_changed_notes_to_top_key));
                PreferenceCategory parent = (PreferenceCategory) findPreference(getString(R.string.user_prefs_category_key));
                // From code version 14 on, the checkbox is taken out of its category entirely
                // rather than disabled.
                parent.removePreference(movePref);
            }

            // set auto-lock description
            ListPreference pinAutolockPreference = (ListPreference) findPreference(getString(R.string.setting_autolock_key));
            pinAutolockPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The values array is copied into a list only so that indexOf can find the
                    // chosen value.
                    ArrayList<String> values = new ArrayList<>();
                    Collections.addAll(values, getResources().getStringArray(R.array.pin_autolock_values));
                    int index = values.indexOf(newValue);
                    // pin_autolock_values and pin_autolock_entries must line up by position,
                    // because the value's index picks the label; a value at position 2 shows entry
                    // 2 as the summary.
                    preference.setSummary(getResources().getStringArray(R.array.pin_autolock_entries)[index]);
                    return true;
                }
            });
        }
        catch (Exception e) {
            // ignore failures while setting up the preferences
        }

    }
}
