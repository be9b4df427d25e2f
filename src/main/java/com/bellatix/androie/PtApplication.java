/*
 * Holds the app-wide note lists and the shared dialogs for the Android application. On creation it
 * installs a crash handler, measures screen density and initializes preferences, PIN and note
 * storage. It then loads every stored note into allNotes and derives visibleNotes from it, hiding
 * locked notes when that setting is on and sorting when sorting is enabled. Most list-editing
 * methods either rebuild visibleNotes through refreshVisibleNotes or change both lists together,
 * and they set listChanged when an empty visible list gains notes. Static helpers show about,
 * how-to, hint, upgrade and donation dialogs on a given Activity and log donation events to
 * Firebase Analytics.
 */
package com.bellatix.androie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import app.core.Analytics;
import app.core.AppState;
import app.core.CachedPreferences;
import app.core.PinManager;
import model.Note;
import notes.NoteStore;

public class PtApplication extends Application {

  /**
   * Assigned at the start of onCreate, so getInstance returns null before the application has been
   * created.
   */
  private static PtApplication instance = null;

  /**
   * Placeholder until onCreate replaces it with the number of pixels in one dp.
   */
  private static float screenDensity = 1.5f;
  /**
   * Volatile, so any thread reads the value most recently written by setSearchActive.
   */
  private volatile boolean searchActive;
  private Activity currentActivity = null;
  /**
   * Master ordered list of every loaded note, with index 0 at the top; getNoteAt and indexOfNote
   * index into this list, not into visibleNotes.
   */
  private final ArrayList<Note> allNotes = new ArrayList<Note>();
  /**
   * Subset of allNotes that the list shows, normally rebuilt by refreshVisibleNotes rather than
   * edited in place.
   */
  private final ArrayList<Note> visibleNotes = new ArrayList<>();
  /**
   * One-shot flag that is set when the visible list was empty and notes arrive, and is read and
   * cleared by consumeListChanged.
   */
  private boolean listChanged = false;

  /**
   * Created on first use by getDonationManager and reused afterwards.
   */
  private DonationManager donationManager = null;

  private volatile int searchToggleCount = 0;

  /**
   * Cleared when a donation prompt opens and set about 1600 ms later; the prompt's negative button
   * dismisses only once it is true.
   */
  static boolean donationReady = false;

  /**
   * Reports an uncaught exception through Analytics, then hands the crash to whichever handler was
   * the default before this one was installed.
   */
  public static class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Application application;
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * If the current default is already a CrashHandler, its predecessor is taken instead, so
     * installing twice does not report the same crash twice.
     */
    public CrashHandler(Application application) {
      previousHandler = Thread.getDefaultUncaughtExceptionHandler();
      if (previousHandler instanceof CrashHandler) {
        previousHandler = ((CrashHandler) previousHandler).getPreviousHandler();
      }
      this.application = application;
    }

    public Thread.UncaughtExceptionHandler getPreviousHandler() {
      return previousHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
      try {
        // A failure while reporting is swallowed so that the previous handler still runs.
        Analytics.reportException(Analytics.Tracker.APP, application, throwable, true);
      } catch (Exception ignore) {}
      // Waits here, since a crash on the main thread has ended its looper, so the report above
      // gets 3 s before the previous handler runs.
      SystemClock.sleep(3000);
      previousHandler.uncaughtException(thread, throwable);
    }

  }

  public interface Task {
    void run();
  }

  /**
   * Renders the about text as HTML with clickable links; the close button has a null listener, so
   * tapping it simply dismisses the dialog.
   */
  public static void showAboutDialog(final Activity context) {
    final View v = View.inflate(context, R.layout.about_dialog_view, null);
    final TextView tv = v.findViewById(R.id.dialog_textview);
    tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_message)));
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.about_dialog_title).setView(v)
        .setPositiveButton(R.string.close_dialog_button, null);
    AlertDialog d = builder.show();

    try {
      // Finds the platform title view by its resource name to center it; if the lookup fails or
      // finds nothing, the title keeps its default gravity.
      int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
      TextView title = d.findViewById(titleId);
      if (title != null) {
        title.setGravity(Gravity.CENTER);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Picks a prompt variant, logs it with Firebase, and shows a non-cancelable dialog whose
   * positive button opens the donation options and whose negative button closes it and, if
   * exitAppOnNo is set, finishes the activity.
   */
  public static void showDonationDialog(final Activity context, final boolean exitAppOnNo,
      boolean forceSpecialOffer) {

    // Select one of the available dialogs
    int dialogVersion = (int)(Math.random() * 6) + 1; // In range [1 6]
    // Maps 1 to 5 and 2 to 6, so only variants 3 to 6 remain; 3 and 4 each come up with chance
    // 1/6, while 5 and 6 each come up with chance 2/6.
    if (dialogVersion <= 2) {
      dialogVersion = dialogVersion + 4; // Add 4 in case we have 1 or 2
    }
    // The value 99 matches none of the numbered branches below, so only the special-offer title
    // and text apply.
    if (forceSpecialOffer) {
      dialogVersion = 99;
    }
    PtApplication.donationReady = false;
    final int finalDialogVersion = dialogVersion;
    // Runs on the main looper after 1600 ms. It records the prompt only if an activity is current
    // at that moment: it schedules the next prompt, stores the variant under "lsddid" and the time
    // under "ltafd", and then enables the negative button.
    Handler h = new Handler(Looper.getMainLooper());
    h.postDelayed(new Runnable() {
      public void run() {
        if (PtApplication.getInstance().getCurrentActivity() != null) {
          NotesListActivity.scheduleNextPrompt();
          AppState.getInstance().setInt("lsddid", finalDialogVersion);
          AppState.getInstance().setLong("ltafd", System.currentTimeMillis());
          PtApplication.donationReady = true;
        }
      }
    }, 1600);

    // The same bundle is used for both events here and is passed on to the options dialog, so
    // click events carry identical parameters.
    final Bundle b = new Bundle();
    b.putInt("ver", dialogVersion);
    // Read before the delayed runnable writes the new variant, so it holds the previously shown
    // variant, or -1 if none was stored.
    b.putInt("prevVer", AppState.getInstance().getInt("lsddid", -1));
    b.putBoolean("isExiting", exitAppOnNo);
    // donDia0 is true for even user ids; isCtrlGr is true when userId % 4 is 0 or 1, so 5 gives
    // true and 6 gives false.
    b.putBoolean("donDia0", PinManager.getInstance().userId % 2 == 0);
    b.putBoolean("isCtrlGr", PinManager.getInstance().userId % 4 <= 1);
    b.putInt("usId", PinManager.getInstance().userId);
    Date date = new Date(System.currentTimeMillis());
    b.putLong("time", System.currentTimeMillis());
    // Uses the Date getters: getDay is the day of the week, with 0 for Sunday, and getDate is the
    // day of the month.
    b.putInt("timeDW", date.getDay());
    b.putInt("timeDM", date.getDate());
    b.putInt("timeHo", date.getHours());
    b.putInt("timeMi", date.getMinutes());
    long now = System.currentTimeMillis();
    // Difference between the stored "ltafd" time and now, in days; with nothing stored, the
    // default is now, which gives 0, and a value stored 36 hours earlier gives -1.5.
    double delayInDays = (AppState.getInstance().getLong("ltafd", now) - now) / (1000d * 60d * 60d * 24d);
    b.putDouble("delayDays", delayInDays);
    // Logging errors are recorded rather than thrown, so the dialog still appears.
    try {
      FirebaseAnalytics.getInstance(PtApplication.getInstance())
          .logEvent("dialog", b);
      FirebaseAnalytics.getInstance(PtApplication.getInstance()).logEvent("dialog_" + dialogVersion, b);
    } catch (Exception ex) {
      Analytics.recordException(ex);
    }

    final View v = View.inflate(context, R.layout.donation_ask_dialog, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (dialogVersion == 1 || dialogVersion == 2) {

    } else if (dialogVersion == 3) {
      builder.setTitle(R.string.donateAskDialogTitle_new_v3);
    } else if (dialogVersion == 4) {
      builder.setTitle(R.string.donateAskDialogTitle_new_v4);
    } else if (dialogVersion == 5) {
      builder.setTitle(R.string.donateAskDialogTitle_new_v5);
    } else if (dialogVersion == 6) {
      builder.setTitle(R.string.donateAskDialogTitle_new_v6);
    } else if (forceSpecialOffer) {
      builder.setTitle(R.string.donateAskDialogTitle_special);
    }

    builder.setView(v);
    // The special offer also tints the text's parent view with a fixed ARGB color.
    if (forceSpecialOffer) {
      v.findViewById(R.id.donate_text_parent).setBackgroundColor(0xff9fe2bf);
    }

    final TextView tv = v.findViewById(R.id.donate_text);
    if (dialogVersion == 3) {
      tv.setText(R.string.donate_ask_dialog_text_new_v3);
    } else if (dialogVersion == 4) {
      tv.setText(R.string.donate_ask_dialog_text_new_v4);
    } else if (dialogVersion == 5) {
      tv.setText(R.string.donate_ask_dialog_text_new_v5);
    } else if (dialogVersion == 6) {
      // Variant 6 and the special offer are parsed as HTML; variants 3 to 5 are set directly from
      // string resources.
      tv.setText(Html.fromHtml(context.getString(R.string.donate_ask_dialog_text_new_v6)));
    } else if (forceSpecialOffer) {
      tv.setText(Html.fromHtml(context.getString(R.string.donate_ask_dialog_text_special)));
    }
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    // For the special offer, a click stores 99 under a key made from "dwnsy49sazs" plus the
    // current year, which gives one key per calendar year.
    builder.setPositiveButton(forceSpecialOffer ? R.string.donation_one_0 : R.string.donate_button_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
            if (forceSpecialOffer) {

              Time currentTime = new Time(Time.getCurrentTimezone());
              currentTime.setToNow();
              AppState.getInstance().setInt("dwnsy49sazs" + currentTime.year, 99);

            }


            dialog.dismiss();


            // Opens the options dialog with bundle b, so its click events reuse this prompt's
            // parameters.
            PtApplication.getInstance().getCurrentActivity().runOnUiThread(() -> showDonationOptionsDialog(context, false, b));
      }
    });

    // Shared by the negative button below. Taps before donationReady becomes true do nothing
    // except the special-offer year write, so the dialog stays open.
    final DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        if (forceSpecialOffer) {
          Time currentTime = new Time(Time.getCurrentTimezone());
          currentTime.setToNow();
          AppState.getInstance().setInt("dwnsy49sazs" + currentTime.year, 99);
        }


        if (PtApplication.donationReady) {
          dialog.dismiss();
          if (exitAppOnNo) {
              context.finish();
          }
        }
      }
    };
    builder.setNegativeButton(forceSpecialOffer ? R.string.close_dialog_button : R.string.donate_button_no, no);

    // Back presses and outside touches cannot close the prompt; only its buttons can.
    builder.setCancelable(false);

    AlertDialog d = builder.create();
    // Lets NotesListActivity keep a reference to the open prompt.
    if (context instanceof NotesListActivity) {
      ((NotesListActivity) context).currentDialog = d;
    }
    d.show();
    // The button's own listener replaces the dialog's dismiss-after-click, so "no" can wait for donationReady.
    d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> no.onClick(d, AlertDialog.BUTTON_NEGATIVE));
    // Same title centering as in showAboutDialog.
    try {
      int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
      TextView title = d.findViewById(titleId);
      if (title != null) {
        title.setGravity(Gravity.CENTER);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Logs the click that opened the dialog and shows six amount buttons labelled by
   * DonationManager. Each button records a donation and logs two events, and only the close button
   * dismisses the dialog. With a null bundle, a new one holding the user id and time replaces it.
   */
  public static void showDonationOptionsDialog(final Activity context, boolean fullMessage,
      Bundle b) {
    String prefix = "dialog_err";
    if(b != null) {
      try {
        FirebaseAnalytics.getInstance(PtApplication.getInstance())
            .logEvent("dialog_clicked", b);
        // Assigned only after the first event succeeds; if that call throws, prefix stays
        // "dialog_err". With ver 4, a donation later logs "dialog_4_clicked_donated".
        prefix = "dialog_" + b.getInt("ver") + "_clicked";
        FirebaseAnalytics.getInstance(PtApplication.getInstance())
            .logEvent(prefix, b);
      } catch (Exception ignoreForAnalytics) {
        Analytics.recordException(ignoreForAnalytics);
      }
    } else {
      final Bundle c = new Bundle();
      c.putInt("usId", PinManager.getInstance().userId);
      c.putLong("time", System.currentTimeMillis());
      try {
        prefix = "dialog_u_clicked";
        FirebaseAnalytics.getInstance(PtApplication.getInstance())
            .logEvent(prefix, c);
      } catch (Exception ignoreForAnalytics) {
        Analytics.recordException(ignoreForAnalytics);
      }
      b = c;
    }
    final String finalPrefix = prefix;
    final Bundle finalB = b;
    final View v = View.inflate(context, R.layout.donation_options_dialog, null);

    final TextView tv1 = v.findViewById(R.id.dialog_textview_1);
    // The full message alternates by user id, with the standard text for even ids and the longer
    // text for odd ids; otherwise the short text is used.
    if (fullMessage) {
      // Small change to random strings
      if (PinManager.getInstance().userId % 2 == 0) {
        tv1.setText(Html.fromHtml(context.getString(R.string.donation_options_message_1)));
      } else {
        tv1.setText(Html.fromHtml(context.getString(R.string.donation_options_message_1_longer)));
      }
    } else {
      tv1.setText(Html.fromHtml(context.getString(R.string.donation_options_message_1_short)));
    }
    tv1.setMovementMethod(LinkMovementMethod.getInstance());
    final TextView tv2 = v.findViewById(R.id.dialog_textview_2);
    tv2.setText(Html.fromHtml(context.getString(R.string.donation_options_message_2)));
    final TextView tv3 = v.findViewById(R.id.dialog_textview_3);
    tv3.setText(Html.fromHtml(context.getString(R.string.donation_options_message_3)));

    final Button b1 = v.findViewById(R.id.donate_button_1);
    final Button b2 = v.findViewById(R.id.donate_button_2);
    final Button b3 = v.findViewById(R.id.donate_button_3);
    final Button b4 = v.findViewById(R.id.donate_button_4);
    final Button b5 = v.findViewById(R.id.donate_button_5);
    final Button b6 = v.findViewById(R.id.donate_button_6);
    // b1 to b3 use firstRowKeys 0 to 2 and b4 to b6 use secondRowKeys 0 to 2; each button's click
    // handler must use the same key as its label.
    b1.setText(getDonationManager().getButtonText(DonationManager.firstRowKeys[0]));
    b2.setText(getDonationManager().getButtonText(DonationManager.firstRowKeys[1]));
    b3.setText(getDonationManager().getButtonText(DonationManager.firstRowKeys[2]));
    b4.setText(getDonationManager().getButtonText(DonationManager.secondRowKeys[0]));
    b5.setText(getDonationManager().getButtonText(DonationManager.secondRowKeys[1]));
    b6.setText(getDonationManager().getButtonText(DonationManager.secondRowKeys[2]));
    // Each of the two events has its own try block, so a failure in the first does not skip the
    // second; the handler leaves the dialog open.
    b1.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
            getDonationManager().recordDonation(DonationManager.firstRowKeys[0]);
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent("dialog_clicked_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent(finalPrefix + "_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
        }
      });
    b2.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        getDonationManager().recordDonation(DonationManager.firstRowKeys[1]);
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent("dialog_clicked_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
          try {
          FirebaseAnalytics.getInstance(PtApplication.getInstance())
              .logEvent(finalPrefix + "_donated", finalB);
        } catch (Exception ignoreForAnalytics) {
          Analytics.recordException(ignoreForAnalytics);
        }
      }
    });
    b3.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        getDonationManager().recordDonation(DonationManager.firstRowKeys[2]);
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent("dialog_clicked_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
          try {
          FirebaseAnalytics.getInstance(PtApplication.getInstance())
              .logEvent(finalPrefix + "_donated", finalB);
        } catch (Exception ignoreForAnalytics) {
          Analytics.recordException(ignoreForAnalytics);
        }
      }
    });
    b4.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        getDonationManager().recordDonation(DonationManager.secondRowKeys[0]);
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent("dialog_clicked_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
          try {
          FirebaseAnalytics.getInstance(PtApplication.getInstance())
              .logEvent(finalPrefix + "_donated", finalB);
        } catch (Exception ignoreForAnalytics) {
          Analytics.recordException(ignoreForAnalytics);
        }
      }
    });
    b5.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        getDonationManager().recordDonation(DonationManager.secondRowKeys[1]);
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent("dialog_clicked_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
          try {
          FirebaseAnalytics.getInstance(PtApplication.getInstance())
              .logEvent(finalPrefix + "_donated", finalB);
        } catch (Exception ignoreForAnalytics) {
          Analytics.recordException(ignoreForAnalytics);
        }
      }
    });
    b6.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        getDonationManager().recordDonation(DonationManager.secondRowKeys[2]);
          try {
            FirebaseAnalytics.getInstance(PtApplication.getInstance())
                .logEvent("dialog_clicked_donated", finalB);
          } catch (Exception ignoreForAnalytics) {
            Analytics.recordException(ignoreForAnalytics);
          }
          try {
          FirebaseAnalytics.getInstance(PtApplication.getInstance())
              .logEvent(finalPrefix + "_donated", finalB);
        } catch (Exception ignoreForAnalytics) {
          Analytics.recordException(ignoreForAnalytics);
        }
      }
    });

    final Button bc = v.findViewById(R.id.donate_button_close);
    // The dialog is shown before the close listener is attached; the listener captures it in order
    // to dismiss it.
    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("").setView(v).show();

    bc.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    try {
      int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
      TextView title = dialog.findViewById(titleId);
      if (title != null) {
        title.setGravity(Gravity.CENTER);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Sets the wasHowToOpened flag before anything is inflated, so it is stored even if showing the
   * dialog fails.
   */
  public static void showHowToDialog(final Activity context) {
    AppState.getInstance().setBoolean("wasHowToOpened", true);
    final View v = View.inflate(context, R.layout.how_to_dialog_view, null);

    final TextView tv = v.findViewById(R.id.how_to_text_after);
    tv.setText(R.string.how_to_dialog_message_after);

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.how_to_dialog_title).setView(v)
        .setPositiveButton(R.string.ok_dialog_button, null);
    AlertDialog d = builder.show();

    try {
      int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
      TextView title = d.findViewById(titleId);
      if (title != null) {
        title.setGravity(Gravity.CENTER);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Reuses the about layout and its text view for the sync hint.
   */
  public static void showSyncHintDialog(final Activity context) {
    final View v = View.inflate(context, R.layout.about_dialog_view, null);

    final TextView tv = v.findViewById(R.id.dialog_textview);
    tv.setText(Html.fromHtml(context.getString(R.string.hint_sync_online)));

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.hint_title).setView(v)
        .setPositiveButton(R.string.close_dialog_button, null);
    AlertDialog d = builder.show();

    try {
      int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
      TextView title = d.findViewById(titleId);
      if (title != null) {
        title.setGravity(Gravity.CENTER);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Only version 33 has a dialog; any other value shows nothing.
   */
  public static void showUpgradeDialog(final Activity context, int version) {
    if (version == 33) {
      final View v = View.inflate(context, R.layout.about_dialog_view, null);
      final TextView tv = v.findViewById(R.id.dialog_textview);
      tv.setText(Html.fromHtml(context.getString(R.string.upgrade33_dialog_message)));
      tv.setMovementMethod(LinkMovementMethod.getInstance());

      AlertDialog.Builder builder =
          new AlertDialog.Builder(context).setTitle(R.string.upgrade_dialog_title).setView(v)
              .setPositiveButton(R.string.upgrade_dialog_dismiss, null);
      AlertDialog d = builder.show();

      try {
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = d.findViewById(titleId);
        if (title != null) {
          title.setGravity(Gravity.CENTER);
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Reports duplicate ids in each list without removing them. For ids 3, 5, 3, the second 3 is
   * reported with the set [3, 5], and every further repeat is reported again. The visibleNotes
   * report also includes the allNotes id set and NoteStore debug info.
   */
  public static void checkDuplicateIds() {
    HashSet<Long> ids = new HashSet<>();
    for (Note n : PtApplication.getInstance().allNotes) {
      long id = n.getId();
      if (ids.contains(id)) {
        Analytics.recordException(
            new RuntimeException("Found duplicate ID in allNotes! " + id + " " + ids));
      }
      ids.add(id);
    }

    HashSet<Long> visibleIds = new HashSet<>();
    for (Note n : PtApplication.getInstance().visibleNotes) {
      long id = n.getId();
      if (visibleIds.contains(id)) {
        Analytics.recordException(new RuntimeException(
            "Found duplicate ID in visibleNotes!" + id + " " + visibleIds + " " + ids + " "
                + NoteStore.getInstance().getDebugInfo()));
      }
      visibleIds.add(id);
    }
  }

  /**
   * Notes whose text starts with '<' sort after all others; otherwise the order is
   * case-insensitive by text. For example, "<b>x" comes after "apple". An empty text skips the '<'
   * test and so sorts first.
   */
  private synchronized void sortVisibleNotes() {
    Collections.sort(visibleNotes, new Comparator<Note>() {
      @Override
      public int compare(Note lhs, Note rhs) {
        String a = lhs.getText();
        String b = rhs.getText();

        if (a.length() != 0 && b.length() != 0
            && (a.charAt(0) == '<') != (b.charAt(0) == '<')) {
          return a.charAt(0) == '<' ? 1 : -1;
        }

        return a.compareToIgnoreCase(b);
      }
    });
  }

  public static PtApplication getInstance() {
    return instance;
  }

  /**
   * Created on first call and then reused.
   */
  public static DonationManager getDonationManager() {
    if (PtApplication.getInstance().donationManager == null) {
      PtApplication.getInstance().donationManager = new DonationManager();
    }
    return PtApplication.getInstance().donationManager;
  }

  public static float getScreenDensity() {
    return screenDensity;
  }

  /**
   * Calls the hidden setOptionalIconsVisible through reflection, but only when the menu's runtime
   * class is named "MenuBuilder"; any reflection failure is recorded, and the menu is left
   * unchanged.
   */
  public static void showMenuIcons(Menu menu) {
    if (menu != null
        && menu.getClass().getSimpleName().equals("MenuBuilder")) {
      try {
        Method m = menu.getClass().getDeclaredMethod(
            "setOptionalIconsVisible", Boolean.TYPE);
        m.setAccessible(true);
        m.invoke(menu, true);
      } catch (Exception e) {
        Analytics.recordException(e);
      }
    }
  }

  /**
   * Applies only to the action-bar panel and ignores other feature ids.
   */
  public static void showMenuIconsForPanel(int featureId, Menu menu) {
    if (featureId == Window.FEATURE_ACTION_BAR) {
      if (menu != null) {
        showMenuIcons(menu);
      }
    }
  }

  /**
   * Wraps each stored note, sorts them by Note's natural order and appends them to both lists. It
   * then rebuilds the visible list, asks a current NotesListActivity to redraw, and checks for
   * duplicate ids.
   */
  public static void loadNotes() {
    long[] ids = NoteStore.getInstance().getAllNoteIds();
    Note[] notes = new Note[ids.length];
    for (int i = 0; i < ids.length; i++) {
      notes[i] = new Note(null, NoteStore.getInstance().getNote(ids[i]));
    }
    Arrays.sort(notes);
    for (Note n : notes) {
      PtApplication.getInstance().allNotes.add(n);
      PtApplication.getInstance().visibleNotes.add(n);
    }
    // Rebuilds the visible list from allNotes so that the hide-locked and sort settings take
    // effect.
    PtApplication.getInstance().refreshVisibleNotes();
    if (PtApplication.getInstance().currentActivity != null
        && PtApplication.getInstance().currentActivity instanceof NotesListActivity) {
      ((NotesListActivity) PtApplication.getInstance().currentActivity)
          .refreshList();
    }

    // A failure in the duplicate check is recorded and does not abort loading.
    try {
      checkDuplicateIds();
    } catch (Exception ex) {
      Analytics.recordException(ex);
    }
  }

  private void initNotes() {
    PtApplication.loadNotes();
  }

  /**
   * Removes the note from both lists, puts it at index 0 of allNotes and rebuilds the visible list
   * from there. The flag is set up front because the visible list was empty.
   */
  public synchronized void moveToTop(Note n) {
    if (visibleNotes.size() == 0) {
      listChanged = true;
    }
    allNotes.remove(n);
    visibleNotes.remove(n);
    allNotes.add(0, n);
    refreshVisibleNotes();
  }

  /**
   * Removes the note from both lists and the store, closing it first if open.
   */
  public synchronized void removeNote(Note n) {
    if (n.isOpen()) {
      n.close();
    }
    NoteStore.getInstance().deleteNote(n.getId());
    // ArrayList.remove(Object) matches by equals and removes only the first matching entry.
    allNotes.remove(n);
    visibleNotes.remove(n);
  }

  /**
   * Copies allNotes in order, skipping locked notes when hiding is on. listChanged is set only on
   * a change from empty to non-empty. The returned list is the field itself, so later rebuilds
   * change what callers hold.
   */
  public synchronized ArrayList<Note> refreshVisibleNotes() {
    boolean hideLocked = AppState.getInstance().isHideLockedNotes();
    boolean wasEmpty = visibleNotes.size() == 0;
    visibleNotes.clear();
    for (Note n : allNotes) {
      if (n.isLocked() && hideLocked) {
        continue;
      }
      visibleNotes.add(n);
    }
    if (wasEmpty && visibleNotes.size() > 0) {
      listChanged = true;
    }
    if (PinManager.getInstance().isSortEnabled()) {
      sortVisibleNotes();
    }
    return visibleNotes;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * With show false, the note is deleted at once, the callback runs, and the method returns null.
   * Otherwise it builds a dialog whose message shows the note's title, or its text when the title
   * is null, escaped with htmlEncode. Only the positive button deletes the note and runs the
   * callback.
   */
  public AlertDialog confirmDeleteNote(final Activity context, final Note n,
      boolean show, final NotesListActivity.DoneCallback callback) {

    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        PtApplication.this.removeNote(n);
        if (callback != null) {
          callback.onDone();
        }
      }
    };

    if (!show) {
      listener.onClick(null, 0);
      return null;
    }

    AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(context);
    deleteConfirm.setTitle(context.getString(R.string.delete_dialog_title));
    String msg =
        "Are you sure you want to delete following note from this device:<br/><br/> <small>"
            + TextUtils.htmlEncode(n.getTitle() != null ? n.getTitle() : n.getText()) + "</small><br/>";
    deleteConfirm.setMessage(Html.fromHtml(msg));
    deleteConfirm.setPositiveButton(R.string.delete_dialog_button, listener);
    deleteConfirm.setNegativeButton(R.string.cancel_dialog_button,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
    AlertDialog dialog = deleteConfirm.create();
    dialog.show();
    return dialog;
  }

  public boolean isDarkMode() {
    return AppState.getInstance().isDarkMode();
  }

  /**
   * Indexes allNotes, not visibleNotes; any position outside 0 to size-1 gives null.
   */
  public synchronized Note getNoteAt(int position) {
    if (position < 0 || position >= allNotes.size()) {
      return null;
    }
    return allNotes.get(position);
  }

  // returns -1 if not found
  public synchronized int indexOfNote(Note n) {
    // Compares by identity, unlike removeNote and addNote, which match by equals.
    for (int i = 0; i < allNotes.size(); i++) {
      if (allNotes.get(i) == n) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reads and clears the flag in one call, so only the first caller after a change sees true.
   */
  public boolean consumeListChanged() {
    if (listChanged) {
      listChanged = false;
      return true;
    }
    return false;
  }

  public int getSearchToggleCount() {
    return searchToggleCount;
  }

  /**
   * instance is set first because the crash handler and loadNotes use getInstance. AppState,
   * PinManager and NoteStore are initialized before initNotes because loading reads notes from
   * NoteStore and the hide and sort settings from the other two.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    PtApplication.instance = this;
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    // Converts 1 dp to pixels; on a 320 dpi screen this is 2.0.
    screenDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources()
        .getDisplayMetrics());
    CachedPreferences ps = AppState.init(getApplicationContext());
    PinManager.init(getApplicationContext());
    NoteStore.init(getApplicationContext());
    PtApplication.getInstance().initNotes();

    // The launch count is read before analytics starts and is written back incremented at the end.
    int numTimesAppCreated = ps.getInt("NUM_TIMES_APPLICATION_CREATED", 0);

    // Analytics is not started on the first run.
    if (!PinManager.isFirstRun()) {
      Analytics.init(this);
    }


    // Set the number of times the app was created
    ps.setInt("NUM_TIMES_APPLICATION_CREATED", numTimesAppCreated + 1);
  }

  public boolean isNetworkConnected() {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, which counts as not connected.
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni == null || !ni.isConnected()) {
      return false;
    }
    return true;
  }

  public boolean isSearchActive() {
    return searchActive;
  }

  /**
   * Takes the first locked note out of visibleNotes only, leaving allNotes unchanged. It returns
   * false when hiding is off and true whenever hiding is on, whether or not a locked note was
   * found.
   */
  public synchronized boolean removeFirstHiddenNote() {
    if (!AppState.getInstance().isHideLockedNotes()) {
      return false;
    }
    Note first = null;
    for (Note n : visibleNotes) {
      if (n.isLocked()) {
        first = n;
        break;
      }
    }
    if (first != null) {
      visibleNotes.remove(first);
    }
    return true;
  }

  /**
   * Puts the note at the top. Any existing entry is removed first; if an equal entry still
   * remains, it was present twice, so one more is removed and reported. When sorting is on, the
   * visible list is rebuilt; otherwise the note is placed at its top unless it is locked and
   * hidden.
   */
  public void addNote(Note n, boolean refreshList) {
    if (visibleNotes.size() == 0) {
      listChanged = true;
    }
    allNotes.remove(n);
    visibleNotes.remove(n);

    if (allNotes.contains(n)) {
      allNotes.remove(n);
      visibleNotes.remove(n);
      Analytics.recordException(new RuntimeException(
          "Same note added twice in the adapter!"));
    }

    allNotes.add(0, n);
    if (PinManager.getInstance().isSortEnabled()) {
      refreshVisibleNotes();
    } else if (!n.isLocked() || !AppState.getInstance().isHideLockedNotes()) {
      visibleNotes.add(0, n);
    }

    // The redraw happens only when asked for and only if the current activity is a
    // NotesListActivity.
    if (refreshList) {
      if (currentActivity != null
          && currentActivity instanceof NotesListActivity) {
        ((NotesListActivity) currentActivity).refreshList();
      }
    }
  }

  /**
   * Moves a note to a list position and rewrites modification times so the new order persists.
   * When locked notes are hidden, destIndex counts visible rows and is shifted past locked notes.
   * For example, with allNotes A, L (locked), B, C, a visible index of 1 becomes 2, which is B's
   * position in allNotes.
   */
  public synchronized void moveNote(Note n, int destIndex) {
    boolean hideLocked = AppState.getInstance().isHideLockedNotes();
    if (hideLocked) {
      // define destIndex the same way as in the case when hiding locked notes is disabled
      for (int i = 0; i <= destIndex; i++) {
        if (allNotes.get(i).isLocked()) {
          destIndex++;
        }
      }
    }

    // An index past the end, or a note not in the list, is reported and leaves both lists
    // unchanged.
    if (destIndex >= allNotes.size() || allNotes.indexOf(n) == -1) {
      // try to log execution parameters
      try {
        Analytics.recordException(new IllegalStateException("Moving failed, size=" + allNotes.size()
            + ", pos=" + destIndex));
      } catch (Exception ignoreForAnalytics) {
      }
      return;
    }
    if (destIndex == allNotes.indexOf(n)) {
      // note already at a destination
      return;
    }
    if (allNotes.size() < 2) {
      // because there will be index issues later in this function
      return;
    }
    // Tells whether interpolating a time for the moved note alone keeps the order strict, or
    // whether every note needs a new time.
    boolean withoutSimultaneous = true;
    for (int i = 1; i < allNotes.size(); i++) {
      // interpolating a single note's time only works if all times are positive and strictly
      // decreasing with a gap; otherwise the whole list gets rebalanced
      if (allNotes.get(i - 1).getModified() <= allNotes.get(i).getModified() + 1
          || allNotes.get(i).getModified() <= 0) {
        withoutSimultaneous = false;
      }
    }
    // The note is removed before it is inserted, so destIndex is a position in the list without
    // it.
    allNotes.remove(n); 
    allNotes.add(destIndex, n);

    // For example, neighbour times 10000 and 8000 give the moved note 9000, which keeps the order
    // strictly decreasing.
    if (withoutSimultaneous) {
      // change note time according to the next note
      if (destIndex == 0) {
        // in case of topmost position just take the current time
        n.setModified(System.currentTimeMillis(),
            true);
      } else if (destIndex == allNotes.size() - 1) {
        // in case of bottom-most position take time of the previous note minus one hour
        n.setModified(allNotes.get(allNotes.size() - 2).getModified()
            - DateUtils.HOUR_IN_MILLIS,
            true);
      } else {
        // in case of moving somewhere in the middle just take the average of the two
        // neighbouring children
        n.setModified((allNotes.get(destIndex - 1).getModified() + allNotes.get(
            destIndex + 1).getModified()) / 2, true);
      }
    } else {
      // The note at index i gets (size - i) * T / size, where T is one hour before now. With four
      // notes, the times are T, 3T/4, T/2 and T/4: all positive, strictly decreasing and spaced
      // apart, so later moves can interpolate.
      long currentTime = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
      // rebalance all notes according to their position in the whole list
      for (int i = 0; i < allNotes.size(); i++) {
        allNotes.get(i).setModified(
            (allNotes.size() - i) * currentTime / allNotes.size(), true);
      }
    }
    // Rebuilds the visible list so that the new order appears with the hide and sort settings
    // applied.
    refreshVisibleNotes();
  }

  /**
   * Resets the note and adds it at the top only when changed notes move to the top; otherwise the
   * lists stay as they are, yet listChanged is still set if the visible list was empty.
   */
  public synchronized void insertNewNote(Note n) {
    n.reset();
    if (visibleNotes.size() == 0) {
      listChanged = true;
    }
    if (AppState.getInstance().shouldMoveChangedNotesToTop()) {
      addNote(n, false);
    }
  }

  /**
   * Read by loadNotes and addNote to refresh the list, and by the donation prompt's delayed
   * runnable.
   */
  public void setCurrentActivity(Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  /**
   * searchToggleCount grows on every call, including calls with false.
   */
  public void setSearchActive(boolean searchActive) {
    this.searchActive = searchActive;
    this.searchToggleCount++;
  }
}
