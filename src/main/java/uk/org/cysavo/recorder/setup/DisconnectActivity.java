/*
 * The screen only shows its layout. The static isConnected reads the sticky battery broadcast to
 * decide whether USB power is present.
 */
package uk.org.cysavo.recorder.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.core.R;

/**
 * Asks the user to unplug the USB cable.
 */
public class DisconnectActivity extends Activity implements RecorderDefs
{
    /**
     * True while USB power is connected.
     */
    public static boolean isConnected(Context context)
    {
        // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without subscribing, so nothing needs unregistering.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Only USB counts: AC or wireless power gives false, as does a missing broadcast.
        return battery != null &&
            battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnect);
    }
}
