/*
 * Starts DebugActivity, clicks its settings view and checks the activity's shadow, which records
 * started intents without launching them. The next started intent must carry the system developer
 * settings action.
 */
package uk.org.cysavo.recorder.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.recorder.core.R;

@RunWith(RobolectricTestRunner.class)
public class SetupActivitiesTest
{
    @Test
    public void debugScreenOpensTheDeveloperSettings()
    {
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                     shadowOf(debug).getNextStartedActivity().getAction());
    }
}
