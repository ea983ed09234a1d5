/*
 * Builds a one-field form in code from the launching intent's extras and finishes through
 * finishWithResultCode, so both the confirm button and the back key also answer any result
 * receiver passed by the opener.
 */
package com.galvera.Galvera.view;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A native text input for a web page's field: extras "text", "hint", "type" (text, password,
 * email, number, textarea) and "button"; the result is RESULT_OK with "input", or
 * RESULT_UNCHANGED when the user leaves without confirming (the field keeps its text).
 */
public class GalveraTextInputActivity extends GalveraBaseActivity {
    /** Result code: unchanged. */
    public static final int RESULT_UNCHANGED = 2;

    public EditText input;
    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(this);
        input.setText(getIntent().getStringExtra("text"));
        input.setHint(getIntent().getStringExtra("hint"));
        // String.valueOf turns a missing type extra into the text null, which matches no branch,
        // so the field keeps the EditText default input type; the type text matches no branch
        // either and keeps that default.
        String type = String.valueOf(getIntent().getStringExtra("type"));
        if (type.equals("password")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (type.equals("email")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (type.equals("number")) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (type.equals("textarea")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        button = new Button(this);
        String label = getIntent().getStringExtra("button");
        // A missing or empty button extra falls back to the label OK.
        button.setText(label == null || label.isEmpty() ? "OK" : label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                // The current text is returned even when it is unchanged or empty.
                result.putString("input", input.getText().toString());
                finishWithResultCode(RESULT_OK, result);
            }
        });
        layout.addView(input);
        layout.addView(button);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handler; it reports RESULT_UNCHANGED, a code distinct
        // from RESULT_OK and RESULT_CANCELED, with an empty bundle.
        finishWithResultCode(RESULT_UNCHANGED, new Bundle());
    }
}
