/*
 * Maps the device's Build.MANUFACTURER to a plugin package through a fixed table of maker names.
 */
package uk.org.cysavo.recorder.plugins;

import android.content.Context;
import android.os.Build;

/**
 * Names the capture add-on plugin that serves this device's manufacturer.
 */
public class Manager
{
    private static final String[][] PLUGINS =
    {
        { "samsung", "uk.org.cysavo.plugin.samsung" },
        { "lge", "uk.org.cysavo.plugin.lge" },
        { "htc", "uk.org.cysavo.plugin.htc" },
        { "sony", "uk.org.cysavo.plugin.sony" },
    };

    /**
     * The plugin package for Build.MANUFACTURER, or null where none serves it.
     */
    public static String getPlugin(Context context)
    {
        // Entries are matched ignoring case and the first match wins. "Samsung" gives
        // uk.org.cysavo.plugin.samsung, and any maker not in the table gives null.
        for (String[] plugin : PLUGINS)
        {
            if (plugin[0].equalsIgnoreCase(Build.MANUFACTURER))
            {
                return plugin[1];
            }
        }
        return null;
    }
}
