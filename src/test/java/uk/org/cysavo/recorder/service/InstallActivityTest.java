/*
 * Launches InstallActivity the way a desktop installer would, with the key, the package name and a
 * lock file path as intent extras. It then checks that the key was written to .key in the files
 * directory, that RecorderUtils reports the helpers as installed, that the lock file is gone and
 * that the activity finished itself.
 */
package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.org.cysavo.recordable.Host;
import uk.org.cysavo.recorder.RecorderUtils;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest
{
    @Test
    public void desktopInstallerInstallsTheHelpersWithItsKey() throws Exception
    {
        Host.storeInstall();
        File files = Host.app().getFilesDir(), lock = new File(Host.app().getCacheDir(), "install.lock");
        // The lock must exist beforehand, so its absence afterwards shows the activity removed it.
        lock.createNewFile();
        Activity install = Robolectric.buildActivity(InstallActivity.class, new Intent()
            .putExtra(InstallActivity.KEY_EXTRA, Host.KEY)
            .putExtra(InstallActivity.PACKAGE_EXTRA, Host.app().getPackageName())
            .putExtra(InstallActivity.LOCK_EXTRA, lock.getPath())).setup().get();

        assertEquals(Host.KEY, new String(Files.readAllBytes(new File(files, ".key").toPath())));
        assertTrue(RecorderUtils.isInstalled(files.getPath()));
        assertFalse(lock.exists());
        assertTrue(install.isFinishing());
    }
}
