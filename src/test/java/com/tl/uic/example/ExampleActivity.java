/*
 * Builds a vertical screen of a text, a name field and a button whose click sets the text to Sent.
 */
package com.tl.uic.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tl.uic.app.UICActivity;

/**
 * An app's screen: it extends UICActivity, and that is all it does for capture.
 */
public class ExampleActivity extends UICActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView text = new TextView(this);
        text.setText("Hello from the example");
        EditText name = new EditText(this);
        name.setHint("Your name");
        Button button = new Button(this);
        // Id 1 is how ExampleRun finds the button and taps its centre.
        button.setId(1);
        button.setText("Send");
        button.setOnClickListener(view -> text.setText("Sent"));

        layout.addView(text);
        layout.addView(name);
        layout.addView(button);
        // All three are TextViews or TextView subclasses, so the control for each records its
        // text.
        setContentView(layout);
    }
}
