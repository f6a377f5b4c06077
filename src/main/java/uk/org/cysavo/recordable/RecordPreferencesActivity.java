/*
 * Builds the settings screen from the preferences XML, then hides, disables or rewrites entries
 * using state held by the application object, the plugin lookup, the stored projection intent and
 * the OS version. With no projection intent, the video mode list is rebuilt from the modes that
 * CheckModes marked as working; with one, the video capture options are removed. summarise shows
 * each list's chosen entry as its summary and keeps it current when the value changes. Every
 * lookup needs the XML to be inflated first, so it all runs in onCreate after
 * addPreferencesFromResource.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import uk.org.cysavo.recorder.plugins.Manager;
import uk.org.cysavo.recorder.service.VideoEncoderCaps;

public class RecordPreferencesActivity extends PreferenceActivity
{
     @SuppressLint("NewApi")
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // With gestures unavailable, the gesture options stay visible but are unchecked and
        // disabled, so a stored true value is not shown as active.
        if (app().getGestures() == false) {
	        PreferenceCategory category = (PreferenceCategory)findPreference("category_gestures");
	        CheckBoxPreference pref = (CheckBoxPreference)findPreference("render_gestures");
	        ColorPickerPreference color = (ColorPickerPreference)findPreference("gesture_color");

	        if (category != null && pref != null && color != null) {
	        	pref.setEnabled(false);
	        	pref.setChecked(false);
	        	color.setEnabled(false);
	        }
        }

        // Without a plugin the two activation options do nothing, so they are removed from their
        // category.
        if (Manager.getPlugin(this) == null) {
	        PreferenceCategory category = (PreferenceCategory)findPreference("category_activation");
	        if (category != null) {
	        	category.removePreference(findPreference("activate_ask_download"));
	        	category.removePreference(findPreference("activate_always_use"));
	        }
        }

        if (app().getProjectionIntent() == null) {
	        ListPreference modes = (ListPreference)findPreference("video_mode");
	        SharedPreferences modeSetting = CheckModes.getModeSetting(this);
		    // Mode numbers index allEntries: 0 is Auto and 1 to 5 are specific formats; min 2
		    // leaves out mode 1 for other package names before Lollipop, or when an activation
		    // service is set.
		    int min = 1;
		    if ((getPackageName().equals("uk.org.cysavo.recordable") == false) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
		        min = 2;
		    if (app().getActivationService() != null)
		    	min = 2;
		    int max = 5;
		    int count = 0;
		    
		    // This first pass only counts the enabled modes so the arrays below can be sized
		    // exactly.
		    for (int i=min; i<=max; i++)
		        if (modeSetting.getBoolean("mode-" + i, false))
		            count++;
		    
		    String[] allEntries = new String[] {"Auto", "RGB (fast)", "RGB (surface)", "NV12", "NV21", "I420"};
		    // With no enabled mode, the arrays hold one "Auto" entry with value "0"; for example,
		    // with mode-2 and mode-4 true and min 1, count is 2, giving entries "RGB (surface)"
		    // and "NV12" with values "2" and "4".
		    String[] entries = new String[count != 0 ? count : 1];
		    String[] values = new String[count != 0 ? count : 1];
	        if (count == 0) {
	        	entries[0] = allEntries[0];
	        	values[0] = "0";
	        }
	        int j = 0;
	        // setDefault stays true unless the stored value matches an offered value, and then the
	        // first offered value is selected so the list never keeps a mode it no longer offers.
	        boolean setDefault = true;
	        String defValue = modes.getValue();

	        for (int i=min; i<=max; i++)
	            if (modeSetting.getBoolean("mode-" + i, false)) {
	            	entries[j] = allEntries[i];
	            	values[j] = "" + i;
	            	Log.w("Recorder", "Mode: " + i + " text: " + allEntries[i]);
	            	if (defValue != null && defValue.equals(values[j]))
	            		setDefault = false;
	            	j++;
	            }

	        if (setDefault)
	        	modes.setValue(values[0]);

    	    modes.setEntries(entries);
    	    modes.setEntryValues(values);

    	    summarise("video_mode");
        } else {
	        PreferenceCategory category = (PreferenceCategory)findPreference("category_video");
	        
	        if (category != null) {
		    	category.removePreference(findPreference("video_hw"));
		    	category.removePreference(findPreference("video_mode"));
	        	category.removePreference(findPreference("rgb_swap"));
		    	category.removePreference(findPreference("xy_swap"));
	        }
        }
        
        // Each key must exist in the XML as a ListPreference, because summarise casts it and calls
        // it without checking.
        summarise("record_start");
        summarise("record_stop");
        summarise("video_fps_mode");
        summarise("video_resolution");
        summarise("video_quality");
        summarise("audio_quality");

        // Before Jelly Bean, the hardware encoder, mode and clamp options are removed outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
	        PreferenceCategory category = (PreferenceCategory)findPreference("category_video");
	        CheckBoxPreference hw = (CheckBoxPreference)findPreference("video_hw");
	        CheckBoxPreference clamp = (CheckBoxPreference)findPreference("video_clamp");

	        hw.setEnabled(false);
 	        hw.setChecked(false);
	        
	    	category.removePreference(hw);
	    	category.removePreference(findPreference("video_mode"));
	    	category.removePreference(clamp);
        }
        else
        {
        	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        	Display d = wm.getDefaultDisplay();
        	// getWidth and getHeight leave out system decorations; from Jelly Bean MR1 onward,
        	// getRealSize replaces them with the full display size.
        	int w = d.getWidth();
        	int h = d.getHeight();
        	
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        {
	        	Point p = new Point();
	        	d.getRealSize(p);
	        	w = p.x;
	        	h = p.y;
	        }

	        VideoEncoderCaps caps = new VideoEncoderCaps();
	    	CheckBoxPreference pref = (CheckBoxPreference)findPreference("video_clamp");
	    	// The two summaries show the sizes the clamp option chooses between: the encoder's
	    	// maximum when on, the display size when off.
	    	pref.setSummaryOn(getResources().getString(R.string.pref_clamp_on_summary) + " (" + caps.getMaxWidth() + "x" + caps.getMaxHeight() + ")");
	    	pref.setSummaryOff(getResources().getString(R.string.pref_clamp_off_summary) + " (" + w + "x" + h + ")");
        }
    }

    /**
     * Sets the summary to the current entry's text and adds a listener that changes it to the
     * entry for the new value; the listener returns true, so the new value is always saved.
     */
    private void summarise(final String name)
    {
        final ListPreference pref = (ListPreference)findPreference(name);
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
             @Override public boolean onPreferenceChange(Preference preference, Object newValue)
             {
                 String v = (String)newValue;
                 if (preference.getKey().equals(name))
                 {
                     ListPreference list = (ListPreference)preference;
                     list.setSummary(list.getEntries()[list.findIndexOfValue(v)]);
                 }
                 return true;
             }
        });
    }
    
    /**
     * The cast only works if the manifest names RecordableApplication as the application class.
     */
    private RecordableApplication app()
    {
    	return (RecordableApplication)getApplication(); 
    }
}
