/*
 * Starts the system's uninstall prompt for the package named in the URI and finishes at once, so
 * this activity never shows a screen of its own.
 */
package uk.org.cysavo.recordable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the system to uninstall the free edition, then finishes.
 */
public class UninstallActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_DELETE,
                                 Uri.parse("package:uk.org.cysavo.recordablefree")));
        finish();
    }
}
