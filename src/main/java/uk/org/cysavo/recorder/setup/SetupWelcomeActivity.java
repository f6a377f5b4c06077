/*
 * Sets only the welcome layout and attaches no listener, so subclasses must handle the ok button
 * themselves.
 */
package uk.org.cysavo.recorder.setup;

import android.app.Activity;
import android.os.Bundle;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.core.R;

/**
 * First setup screen: a welcome text and the Next button (ok) that subclasses route.
 */
public class SetupWelcomeActivity extends Activity implements RecorderDefs
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
}
