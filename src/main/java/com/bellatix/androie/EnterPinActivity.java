/*
 * Shows a PIN field with an enter button and submits the entry to PinManager, either from the
 * button or from the keyboard's done or Enter key.
 */
package com.bellatix.androie;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.core.PinManager;

/**
 * Started when the PIN is due. A matching PIN ends the lock (inside PinManager.checkPin) and
 * closes this screen; a wrong one says so and stays. Back closes the app instead of going past
 * the PIN.
 */
public class EnterPinActivity extends Activity {

    private EditText pinEntry;
    private TextView pinError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_pin);

        pinEntry = findViewById(R.id.pin_entry);
        pinError = findViewById(R.id.pin_error);

        findViewById(R.id.pin_enter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });

        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for a soft-keyboard action such as IME_ACTION_DONE, so it is
                // tested for null before its key code is read.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                    // A hardware Enter sends down and up; only the down checks the PIN.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        submitPin();
                    }
                    // Returning true for both halves of Enter consumes the up event too, so it
                    // doesn't reach the field.
                    return true;
                }
                return false;
            }
        });
    }

    private void submitPin() {
        String pin = pinEntry.getText().toString();
        if (PinManager.getInstance().checkPin(pin)) {
            finish();
        } else {
            pinError.setText(R.string.enter_pin_wrong);
            // The entry is cleared so the next attempt starts empty; the error text stays until
            // the screen closes.
            pinEntry.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task, so the content
        // behind the PIN screen is not shown.
        finishAffinity();
    }
}
