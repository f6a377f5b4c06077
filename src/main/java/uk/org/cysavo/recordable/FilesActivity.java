/*
 * Lists the .mp4 recordings in the application's directory, rebuilding the list on every resume
 * and after every recording, and starts RecordActivity when Record is pressed. In test mode,
 * onCreate starts a chain. nextTest starts one recording and remembers its mode in mTestModeIndex.
 * onActivityResult stores that recording's outcome in mResults and calls nextTest for the
 * following mode. When no mode is left, LogActivity receives every result and test mode is
 * switched off.
 */
package uk.org.cysavo.recordable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Home screen: the recordings in the application's directory, a Record button and the settings.
 * In test mode it records once per capture mode that MODES marks (mode 0 always), then starts
 * LogActivity with the results.
 */
public class FilesActivity extends Activity
{
    static final int RECORD_CODE = 1;
    /**
     * nextTest tries modes 0 through LAST_MODE inclusive, testing bit n of MODES for mode n.
     */
    static final int LAST_MODE = CheckModes.CHECK_MODE_LAST_COUNT;

    private boolean mTestMode;
    private int mModes;
    /**
     * Stays -1 until nextTest starts the first test recording. onActivityResult only reads it
     * while mTestMode is set, and by then nextTest has set it.
     */
    private int mTestModeIndex = -1;
    /**
     * Indexed by mode number. Slots for modes that were skipped stay null and reach LogActivity as
     * null extras.
     */
    private String[] mResults = new String[LogActivity.MAX_RESULTS];
    private ArrayAdapter<String> mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        mTestMode = getIntent().getBooleanExtra("TEST_MODE", false);
        // MODES is a bit mask. For example, 10 (binary 1010) selects modes 1 and 3, and mode 0 is
        // recorded anyway.
        mModes = getIntent().getIntExtra("MODES", 0);

        mFiles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.files);
        list.setAdapter(mFiles);
        list.setEmptyView(findViewById(R.id.empty));

        findViewById(R.id.record).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                record(0);
            }
        });

        // A test run begins as soon as the activity is created, without waiting for a button
        // press.
        if (mTestMode)
        {
            nextTest(0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        listFiles();
    }

    /**
     * A null directory, or one that File.list cannot read, leaves the adapter empty, so the empty
     * view shows. Names are sorted case-sensitively, but the extension check ignores case.
     */
    private void listFiles()
    {
        mFiles.clear();
        String dir = app().getDir();
        String[] names = dir == null ? null : new File(dir).list();
        if (names != null)
        {
            Arrays.sort(names);
            for (String name : names)
            {
                if (name.toLowerCase().endsWith(".mp4"))
                {
                    mFiles.add(name);
                }
            }
        }
    }

    private void record(int mode)
    {
        Intent intent = new Intent(this, RecordActivity.class);
        // DIR and TEST_MODE go with every recording; MODE is added only for test recordings.
        intent.putExtra("DIR", app().getDir());
        intent.putExtra("TEST_MODE", mTestMode);
        if (mTestMode)
        {
            intent.putExtra("MODE", mode);
        }
        // The outcome comes back to onActivityResult under RECORD_CODE.
        startActivityForResult(intent, RECORD_CODE);
    }

    /** Records the next mode from first on that MODES marks, or ends the tests. */
    private void nextTest(int first)
    {
        // With MODES 10, nextTest(0) records mode 0, nextTest(1) records mode 1, and nextTest(2)
        // skips 2 and records 3. nextTest(4) finds nothing more and falls through to LogActivity.
        for (int mode = first; mode <= LAST_MODE; mode++)
        {
            if (mode == 0 || (mModes & (1 << mode)) != 0)
            {
                mTestModeIndex = mode;
                record(mode);
                return;
            }
        }

        // Only reached when no mode remains. It passes NATIVE on from this activity's own intent,
        // every result as RESULT0 to RESULT(MAX_RESULTS-1), and the path of modes.txt in the files
        // directory.
        Intent intent = new Intent(this, LogActivity.class);
        intent.putExtra("NATIVE", getIntent().getStringExtra("NATIVE"));
        for (int i = 0; i < LogActivity.MAX_RESULTS; i++)
        {
            intent.putExtra("RESULT" + i, mResults[i]);
        }
        intent.putExtra("MODES", getFilesDir().getPath() + "/modes.txt");
        // Cleared so that later Record presses go without MODE and their results are no longer
        // stored or chained.
        mTestMode = false;
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECORD_CODE && mTestMode)
        {
            // The test clip is expected as test-<mode>.mp4 in the application directory.
            // File.length gives 0 when the file is missing, so a result reads, for example, "fail
            // (0 bytes)".
            File clip = new File(app().getDir(), "test-" + mTestModeIndex + ".mp4");
            mResults[mTestModeIndex] = (resultCode == RESULT_OK ? "pass" : "fail")
                + " (" + clip.length() + " bytes)";
            // Chains the next mode. The loop in nextTest starts after the mode just finished.
            nextTest(mTestModeIndex + 1);
        }
        // Runs for test and manual recordings alike, so a new clip shows in the list.
        listFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item opens the settings, since onCreateOptionsMenu adds just the one.
        startActivity(new Intent(this, RecordPreferencesActivity.class));
        return true;
    }

    /**
     * Throws ClassCastException unless the application object is a RecordableApplication.
     */
    private RecordableApplication app()
    {
        return (RecordableApplication) getApplication();
    }
}
