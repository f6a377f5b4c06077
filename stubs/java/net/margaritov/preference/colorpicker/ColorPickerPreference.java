/* Stand-in for the colour picker preference library, which no registry here serves: a small
 * working preference that offers a palette and stores the chosen colour as an int under its key. */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference
{
    static final String[] NAMES = { "Magenta", "Red", "Green", "Blue", "Yellow", "Cyan", "White" };
    static final int[] COLOURS = { Color.MAGENTA, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
                                   Color.CYAN, Color.WHITE };

    private int mValue = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }

    /**
     * Offers only seven fixed colours as a list, where the library's preference opens a full
     * colour picker dialog.
     */
    @Override
    protected void onClick()
    {
        new AlertDialog.Builder(getContext())
            .setTitle(getTitle())
            .setItems(NAMES, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (callChangeListener(COLOURS[which]))
                    {
                        setValue(COLOURS[which]);
                    }
                }
            })
            .show();
    }

    private void setValue(int colour)
    {
        mValue = colour;
        persistInt(colour);
        setSummary(String.format("#%06x", colour));
        notifyChanged();
    }
}
