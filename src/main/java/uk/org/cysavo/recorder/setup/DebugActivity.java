/*
 * Shows a prompt whose settings button opens the system's developer options. usbDebugEnabled is
 * static, so the setting can be checked without starting this activity.
 */
package uk.org.cysavo.recorder.setup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.core.R;

/**
 * Asks the user to turn on USB debugging, with a button to the developer settings.
 */
public class DebugActivity extends Activity implements RecorderDefs
{
    /**
     * True when the system's ADB (USB debugging) setting is on.
     */
    public static boolean usbDebugEnabled(ContentResolver resolver)
    {
        // A missing setting reads as 0, and any non-zero value counts as on.
        return Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This activity does not check the setting itself when the user comes back.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            }
        });
    }
}
