/*
 * Builds one email from the extras of the starting intent and hands it to whichever app handles
 * ACTION_SEND, then finishes. EMAIL is the recipient and SUMMARY the subject. The body is
 * DESCRIPTION followed by the root flag and the device's maker, model and Android release from
 * Build.
 */
package uk.org.cysavo.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Sends a problem report to EMAIL through the system's send intent, then finishes.
 */
public class ReportActivity extends Activity implements RecorderDefs
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing DESCRIPTION turns into the text "null" through string concatenation, and a
        // missing ROOT reads as false.
        String body = intent.getStringExtra("DESCRIPTION") + "\n"
            + "Root: " + intent.getBooleanExtra("ROOT", false) + "\n"
            + "Manufacturer: " + Build.MANUFACTURER + "\n"
            + "Model: " + Build.MODEL + "\n"
            + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";

        Intent send = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for mail-capable handlers rather than any app that takes
        // text.
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_EMAIL, new String[] { intent.getStringExtra("EMAIL") });
        send.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("SUMMARY"));
        send.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(send);

        finish();
    }
}
