/*
 * Checks ProjectActivity's handling of the screen-capture request: a refusal returns
 * RESULT_CANCELED and stores nothing. A grant returns RESULT_OK, and the very Intent given becomes
 * the application's projection intent.
 */
package uk.org.cysavo.recordable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen-capture permission: the system's grant is stored in the application. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest
{
    /**
     * Builds the activity, takes the request it started for a result, answers it with the given
     * result and data, and requires that the activity then finishes.
     */
    private ProjectActivity answer(int result, Intent data)
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, result, data);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void okStoresTheGrantAndARefusalCancels()
    {
        ProjectActivity refused = answer(Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertNull(Host.app().getProjectionIntent());

        Intent grant = Host.projectionGrant();
        ProjectActivity granted = answer(Activity.RESULT_OK, grant);
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        // assertSame requires the stored intent to be the same object that was delivered, not an
        // equal one.
        assertSame(grant, Host.app().getProjectionIntent());
    }
}
