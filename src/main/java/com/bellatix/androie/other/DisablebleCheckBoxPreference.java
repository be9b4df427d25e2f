/*
 * Lets a checkbox preference look disabled while still reacting to taps. setForceDisabled turns
 * this on and calls notifyChanged so the row is rebound. isEnabled then reports true so the
 * framework keeps delivering clicks, onBindView greys every view in the row, and onClick passes
 * the tap to the disabled click listener instead of toggling.
 */
package com.bellatix.androie.other;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A CheckBoxPreference that, while force-disabled, looks disabled and does not toggle, yet still
 * passes a click to the disabled click listener (for example to say why it is off).
 */
public class DisablebleCheckBoxPreference extends CheckBoxPreference {

    private boolean forceDisabled;
    private OnPreferenceClickListener disabledClickListener;

    public DisablebleCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        notifyChanged();
    }

    public void setDisabledClickListener(OnPreferenceClickListener listener) {
        disabledClickListener = listener;
    }

    /**
     * While force-disabled this reports enabled, so a click is still delivered even after
     * setEnabled(false); onBindView draws it disabled and onClick does not toggle.
     */
    @Override
    public boolean isEnabled() {
        return forceDisabled || super.isEnabled();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (forceDisabled)
            disableViews(view);
    }

    @Override
    protected void onClick() {
        // super.onClick is skipped, so neither the checked value nor its persisted value changes
        // while force-disabled.
        if (forceDisabled) {
            if (disabledClickListener != null)
                disabledClickListener.onPreferenceClick(this);
            return;
        }
        super.onClick();
    }

    /**
     * Recurses through the whole view tree, so every child, including views inside nested groups,
     * is drawn disabled and not only the row container.
     */
    private static void disableViews(View view) {
        view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                disableViews(group.getChildAt(i));
        }
    }
}
