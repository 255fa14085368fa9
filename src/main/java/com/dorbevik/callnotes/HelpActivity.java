/*
 * Static help screen: installs the toolbar as the action bar with an up arrow and fills three text
 * views with fixed help text. The three texts cover notes, doodle and the floating call window.
 * The text is set once in onCreate, and nothing else in the screen changes afterwards.
 */
package com.dorbevik.callnotes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.TextView;

public class HelpActivity extends AppCompatActivity {

    TextView tvHelp1, tvHelp2, tvHelp3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Called right after setSupportActionBar, so the action bar it returns is the toolbar
        // installed above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvHelp1 = findViewById(R.id.textViewHelp1);
        tvHelp2 = findViewById(R.id.textViewHelp2);
        tvHelp3 = findViewById(R.id.textViewHelp3);

        // Help text for the notes screen, shown in the first text view.
        String content1 = "Click Create/Edit to create a note or edit existing one. If you have any" +
                " notes associated with a saved contact in your device then you can use Import to" +
                " import these notes into application. Click Share to share notes with other apps." +
                " Tap Doodle to switch to doodle view and start drawing.";

        // Help text for the doodle screen: undo, eraser toggle, clear, size and colour settings,
        // and sharing.
        String content2 = "Correct errors by tapping Undo to remove your last stroke. Tap Eraser to" +
                " turn on eraser mode. Tap again to switch to pen. Long press to clear all strokes" +
                " on canvas. You can adjust pen and eraser size as well as pen color from" +
                " application settings. Click Share to share image with other apps. This image is" +
                " also saved to device memory and can be accessed via gallery. Tap Notes to switch" +
                " to notes view.";

        // Describes the call window; closing saves by default, matching CallNotesWindow.close,
        // which skips saving only when AUTO_SAVE is N.
        String content3 = "A floating window pops up when you make or receive a call showing notes," +
                " doodle and other details of the contact. Easily switch between Notes, Doodle and" +
                " Details view by tapping on corresponding tab. Tap Minimize to minimize window to" +
                " a floating icon. You can drag this icon anywhere on the screen. Double tap this" +
                " icon to restore window. Access Menu to get all options for editing doodle like" +
                " eraser, clear all, etc. Tap Close to save all data and exit the window. You can" +
                " turn this auto save feature off from application settings.";

        // The strings contain no tags, so fromHtml shows them as plain text; adding tags would
        // format them.
        tvHelp1.setText(Html.fromHtml(content1));
        tvHelp2.setText(Html.fromHtml(content2));
        tvHelp3.setText(Html.fromHtml(content3));

    }

}
