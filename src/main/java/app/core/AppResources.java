/*
 * Holds one shared set of drawing resources for the activities: a decoded cover bitmap, four
 * typefaces and a width scale. Every activity's onCreate calls init, which creates the singleton
 * on first use and fills each resource only once. getInstance returns null until the first init.
 */
package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.bellatix.androie.HostActivity;
import com.bellatix.androie.R;

/**
 * Bitmaps, typefaces and the width scale shared by the activities.
 */
public class AppResources {

    private static AppResources instance;

    /** The note cover, drawn over each palette colour. */
    public Bitmap coverBitmap;
    /** HostActivity.getScaledDimension(true) of the last activity created. */
    public float scaleForWidth;
    /** Indexed by AppState.getFontTypefaceIndex(): Default, Serif, Monospace, Script. */
    public Typeface[] typefaces;
    public Typeface scriptTypeface;

    private AppResources() {
    }

    /**
     * Called from every activity's onCreate: the bitmap and typefaces are made once, the scale is
     * read again each time.
     */
    public static synchronized void init(Activity activity) {
        if (instance == null)
            instance = new AppResources();
        AppResources res = instance;

        if (res.coverBitmap == null)
            res.coverBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.note_cover);

        // The array and scriptTypeface are filled together, so a null array also means
        // scriptTypeface is unset. The order must match getFontTypefaceIndex, which never returns
        // anything outside 0 to 3.
        if (res.typefaces == null) {
            res.typefaces = new Typeface[] {
                    Typeface.DEFAULT,
                    Typeface.SERIF,
                    Typeface.MONOSPACE,
                    Typeface.create("cursive", Typeface.NORMAL)
            };
            res.scriptTypeface = res.typefaces[3];
        }

        // The cast requires every caller to be a HostActivity; any other Activity throws
        // ClassCastException here, after the bitmap and typefaces are already set.
        res.scaleForWidth = ((HostActivity) activity).getScaledDimension(true);
    }

    public static AppResources getInstance() {
        return instance;
    }
}
