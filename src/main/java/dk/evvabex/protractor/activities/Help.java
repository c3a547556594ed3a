/*
 * Shows the help text resource as the whole screen, built in code with no layout file.
 */
package dk.evvabex.protractor.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.utils.BitmapUtil;

public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // 16 dp becomes pixels for this screen's density and is rounded. At a density of 2.0 that
        // is 32 px, and the same value pads all four sides.
        int padding = BitmapUtil.dpToPx(16, this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.help_text);
        // The text view goes inside a scroll view, so help text longer than the screen can be
        // scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
