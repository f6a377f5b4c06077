/*
 * Asks whether to use the separate activator package and reports the answer as the activity
 * result: 1 means use it, 2 means don't. The one checkbox means "don't ask about downloading
 * again" when the package is absent and "always use" when it is present, and updatePrefs stores it
 * under the matching key. A stored choice makes onCreate set the result and finish at once,
 * without waiting for a tap.
 */
package uk.org.cysavo.recordable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class UseActivatorActivity extends Activity
{
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_activate);

		// Set first so that leaving by Back reports a cancel.
		setResult (Activity.RESULT_CANCELED);

		mPrefs = PreferenceManager.getDefaultSharedPreferences (this);
		mInstalled = checkActivatorInstalled();
		mAsk = (CheckBox)findViewById (R.id.ask);

		if (mInstalled == false)
		{
			if (mPrefs.getBoolean ("activate_ask_download", true) == false)
			{
				setResult (2);
				// finish does not end onCreate, so the views and listeners below are still set up
				// on the closing activity.
				finish();
			}
		} else {
			if (mPrefs.getBoolean ("activate_always_use", false) == true)	
			{
				setResult (1);
				finish();
			}
		}

		if (mInstalled)
		{
			TextView text = (TextView)findViewById (R.id.text);
		    text.setText (R.string.activate_use_software);
		    mAsk.setText (R.string.activate_always);
		}

		Button yes = (Button)findViewById (R.id.yes);
		yes.setOnClickListener (new View.OnClickListener()
		{
	     	@Override public void onClick (View v)
	     	{
	     		setResult (1);
	     		updatePrefs();
	    		finish();
	     	}
		});
		
		Button no = (Button)findViewById (R.id.no);
		no.setOnClickListener (new View.OnClickListener()
		{
	     	@Override public void onClick (View v)
	     	{
	     		setResult (2);
	     		updatePrefs();
	    		finish();
	     	}
		});
	}

	private void updatePrefs()
	{
		if (mInstalled == false)
			mPrefs.edit().putBoolean ("activate_ask_download", mAsk.isChecked() == false).commit();
		else
			mPrefs.edit().putBoolean ("activate_always_use", mAsk.isChecked()).commit();
	}

	private boolean checkActivatorInstalled()
	{
		try {
			// Any exception, including package not found, counts as not installed.
			getPackageManager().getPackageInfo("uk.org.cysavo.activator", PackageManager.GET_SERVICES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private SharedPreferences mPrefs;
	private boolean mInstalled;
	private CheckBox mAsk;
}
