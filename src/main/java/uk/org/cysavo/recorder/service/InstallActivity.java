/*
 * Installs and launches the native recording helpers. updateInstall compares a per-SDK marker file
 * with the package's last update time. When the marker is stale, copyFiles picks assets by CPU
 * architecture and Android version, writes them into the app's files directory, marks them
 * executable and touches the marker. attemptSetup writes a fresh random key, makes sure the files
 * are current, then runs startup.sh with the key and binder through su or the plain shell. It
 * reports success only on exit code 0. As an activity, the class does the same install on launch,
 * stores a key passed in the intent and clears a lock file before finishing.
 */
package uk.org.cysavo.recorder.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Scanner;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.core.R;

public class InstallActivity extends Activity implements RecorderDefs {
    /**
     * Intent extra names read by onCreate: the key to store, the package name used to build the
     * default lock path, and an explicit lock file path.
     */
    public static final String
        KEY_EXTRA = "uk.org.cysavo.recorder.action.KEY_EXTRA",
        PACKAGE_EXTRA = "uk.org.cysavo.recorder.action.PACKAGE_EXTRA",
        LOCK_EXTRA = "uk.org.cysavo.recorder.action.LOCK_EXTRA";

    /**
     * Order matters here. The key file is written and the assets refreshed before startup.sh runs,
     * because the script is one of the copied files and gets the same key as its first argument.
     * With root, su runs sh on the script; without root, the script path is run directly, which
     * relies on the executable bit that copy sets. The call blocks until the script exits.
     */
    public static boolean attemptSetup(final Context context, boolean root, String binder) {
        SecureRandom random = new SecureRandom();
        // %016x zero-pads to exactly 16 hex digits, and a negative long prints in its unsigned
        // two's-complement form, so the key is always 16 characters long.
        String key = String.format("%016x",random.nextLong());
        String configDir = context.getFilesDir().getPath();
        writeKey(configDir+"/.key",key);

        updateInstall(context);

        String[] cmd;
        if (root) {
            // binder is joined in as text, so a null binder becomes the word null as the script's
            // second argument.
            cmd = new String[] {"su", "-c", "sh "+configDir+"/startup.sh "+key+" "+binder};
        } else {
            cmd = new String[] {"/system/bin/sh", "-c", configDir+"/startup.sh "+key+" "+binder};
        }
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            int ret = process.waitFor();
            Log.w("Recorder", "Exited with: "+ret);
            // Only exit status 0 counts as success; both caught exceptions fall through to false.
            return ret == 0;
        } catch (IOException e) {
            Log.w("Recorder", "attemptSetup: IOException");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.w("Recorder", "attemptSetup: InterruptedException");
            e.printStackTrace();
        }
        return false;
    }

    public static boolean attemptSetupWithoutRoot(Context context) {
        return attemptSetup(context, false, null);
    }

    public static boolean attemptSetupWithBinder(Context context, String binder) {
        return attemptSetup(context, false, binder);
    }

    /**
     * Probes for root by running id under su and scanning its output for uid=0. Setup is attempted
     * only when such a line appears; otherwise false is returned without touching any files. If su
     * cannot be run, exec throws IOException and root stays false.
     */
    public static boolean attemptSetupWithRoot(Context context) {
        boolean root = false;
        String[] cmd = new String[] {"su", "-c", "id"};
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("uid=0")) {
                    root = true;
                    Log.w("Recorder", "Found root");
                }
            }
            reader.close();
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (root) {
            return attemptSetup(context,true, null);
        }
        return false;
    }
    
    /**
     * The marker name includes the SDK level, so an OS upgrade looks for a new file and forces a
     * reinstall. File.lastModified returns 0 for a missing file, so on a first run 0 is compared
     * with lastUpdateTime and the result is true. After an app update, the package time is later
     * than the marker's time again. A missing package entry is treated as up to date.
     */
    public static boolean needInstall(final Context context) {
        PackageManager pm = context.getPackageManager();
        try
        {
            String configDir = context.getFilesDir().getPath();
            File file = new File(configDir+"/.install-"+Build.VERSION.SDK_INT);
            long upd = file.lastModified();
                    
            PackageInfo i = pm.getPackageInfo(context.getPackageName(), 0);
            if (upd < i.lastUpdateTime) {
                Log.w("Recorder",".install file out of date: "+upd+" < "+i.lastUpdateTime);
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w("Recorder","No package");
            // just carry on
        }
        Log.w("Recorder",".install file to date");
        return false;
    }

    public static void updateInstall(final Context context) {
        if (needInstall(context)) {
            String configDir = context.getFilesDir().getPath();
            AssetManager assets = context.getAssets();
            copyFiles(assets,configDir);
        }
    }

    private static void makeExecutable(String name) {
        String[] cmd = new String[] {"chmod", "755", name};
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
        } catch (IOException e) {
            Log.w("Recorder", "makeExecutable failed");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.w("Recorder", "makeExecutable interrupted");
            e.printStackTrace();
        }
    }

    /**
     * Copies one asset to dir/rename, deleting any old file first so a new one is written. Each
     * stream is set to null once closed, so the finally block closes only what is still open.
     * After writing, the file is made executable and readable for all users (ownerOnly false). An
     * IOException is only logged, and the target may be left partial or missing.
     */
    private static void copy(AssetManager assets, String dir, String name, String rename) {
        InputStream in = null;
        OutputStream out = null;
        Log.i("Recorder","Copy: "+name+" "+rename);
        try {
            in = assets.open(name);
            String outFile = dir+"/"+rename;
            File f = new File(outFile);
            f.delete();
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            f.setExecutable(true,false);
            f.setReadable(true,false);
        } catch(IOException e) {
            Log.e("Recorder","Failed to copy asset file: " + name, e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Maps the SDK level to the version string used in API-specific asset names. M and later all
     * map to 6.0, and anything older than Ice Cream Sandwich falls back to 3.2.
     */
    public static String getAPI() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "6.0" :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "5.0" :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "4.4" :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "4.3" :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "4.2" :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "4.1" :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "4.0" :
            "3.2";
    }

    /**
     * Scans /proc/cpuinfo. A Processor line mentioning ARMv7, followed later by a Features line
     * with thumb, vfp and neon, gives armv7neon. A vendor_id line containing GenuineIntel gives
     * x86. Anything else, including an unreadable file, stays armv6. A Features line seen before
     * the Processor line does not count, because armv7 is still false at that point.
     */
    public static String getArch() {
        boolean armv7 = false;
        String arch = "armv6";
        Scanner file = null;

        try {
            file = new Scanner(new File("/proc/cpuinfo"));
        } catch (FileNotFoundException e) {
            Log.e("Recorder","Can't open /proc/cpuinfo);");
            return arch;
        }
           
        String line;
        while(file.hasNextLine()) {
            line = file.nextLine();
            if (line.startsWith("Processor")) {
                if (line.contains("ARMv7")) armv7 = true;
            } else if (line.startsWith("Features")) {
                if (armv7 == true && line.contains("thumb") && line.contains("vfp") && line.contains("neon")) {
                    arch = "armv7neon";
                    break;
                }
            } else if (line.startsWith("vendor_id")) {
                if (line.contains("GenuineIntel")) {
                    arch = "x86";
                    break;
                }
            }
        }
        file.close();
        return arch;
    }

    /**
     * Sets a StrictMode policy that permits everything on the calling thread, so the disk, process
     * and socket work done from onCreate is not flagged on the main thread.
     */
    private static void noStrict() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Both ports come from integer resources, and RecorderUtils.shutdown is called once for each.
     */
    private void shutdown() {
        RecorderUtils.shutdown(getResources().getInteger(R.integer.video_port));
        RecorderUtils.shutdown(getResources().getInteger(R.integer.input_port));
    }

    private static void copyFiles(AssetManager assets, String dir)
    {
        String arch = getArch();
        String api = getAPI();

        Log.i("Recorder","Arch: "+arch);
        Log.i("Recorder","API: "+api);
        Log.i("Recorder","Device: "+Build.DEVICE);
        Log.i("Recorder","Manufacturer: "+Build.MANUFACTURER);
        Log.i("Recorder","Model: "+Build.MODEL);
        Log.i("Recorder","Version: "+Build.VERSION.RELEASE);
        Log.i("Recorder","SDK: "+Build.VERSION.SDK_INT);

        // Taking the first three characters turns armv6 and armv7neon into arm and leaves x86 as
        // it is; the result names assets shared by one CPU family.
        String proc = arch.substring(0,3);
        String libext = "";
        // Example: an arm device above KitKat Watch with arch armv7neon and API 5.0 copies
        // v3-arm-5.0-libscreen.so as libscreen.so, v3-armv7neon-libyuv.so as libyuv.so and
        // v3-arm-videoserv-pie as videoserv.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && proc.equals("arm")) {
            libext = "-pie";
        }
        
        // Api specific libs (if required)
        String[] apilibs = { "libscreen.so", "libhw.so" };
        for (String name : apilibs) {
            copy(assets,dir,"v3-"+proc+"-"+api+"-"+name,name);
        }

        // Architecture specific libs
        String[] libs = { "libffmpeg.so", "libvideoserv.so", "libyuv.so" };
        for(String name : libs) {
            copy(assets,dir,"v3-"+arch+"-"+name,name);
        }

        // Shell files
        String[] shfiles = { "startup.sh", "shutdown.sh", "test.sh" };
        for(String name : shfiles) {
            copy(assets,dir,"v3-"+name,name);
        }

        // Architecture specific files
        String[] files = { "audioserv", "videoserv", "inputserv", "hwtest", "checkvideo" };
        for(String name : files) {
            copy(assets,dir,"v3-"+proc+"-"+name+libext,name);
        }

        // includes libcompiler_rt.so
        if(arch.equals("x86") || arch.equals("armv7neon")) {
            // libcompiler_rt.so is copied only when the system library directory has no copy of
            // its own.
            File f = new File("/system/lib/libcompiler_rt.so");
            if (!f.exists()) {
                copy(assets,dir,"v3-"+arch+"-libcompiler_rt.so","libcompiler_rt.so");
            }
        }

        // hwtest and checksetup also get chmod 755 through a shell command, on top of the
        // permission bits that copy sets.
        makeExecutable(dir+"/hwtest");
        makeExecutable(dir+"/checksetup");

        // The marker is recreated last, so its timestamp becomes the reference that needInstall
        // compares with the package update time on the next call.
        File file = new File(dir+"/.install-"+Build.VERSION.SDK_INT);
        file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.w("Recorder","Can't create .install file");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noStrict();

        // Servers on the video and input ports are shut down before updateInstall may overwrite
        // their files.
        shutdown();
        updateInstall(this);

        String key = getIntent().getStringExtra(KEY_EXTRA);
        String pkg = getIntent().getStringExtra(PACKAGE_EXTRA);
        String lockPath = getIntent().getStringExtra(LOCK_EXTRA);
        if (lockPath == null) {
            // Without an explicit path, the lock file lives under /data/local/tmp and is named
            // after the package extra.
            lockPath = "/data/local/tmp/."+pkg+".install.lock";
        }
        File lockFile = new File(lockPath);
        if (!lockFile.exists()) {
            Log.e("Recorder","Lock file: "+lockFile.getPath()+" does not exist!");
        }
        // An empty or absent key leaves any existing key file as it is.
        if (key != null && key.length() > 0) {
            writeKey(getFilesDir().getPath() + "/.key", key);
        }
        // Opening the lock file for writing creates or truncates it, and it is then deleted.
        // Either way, the path is gone when the activity finishes, whether or not it existed at
        // the start.
        try {
            FileOutputStream fos = new FileOutputStream(lockFile);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("Recorder","Lock file not found exception: "+e);
        } catch (IOException e) {
            Log.e("Recorder","Lock file IO exception: "+e);
        }
        lockFile.delete();
        finish();
    }

    /**
     * Deletes and rewrites the key file, with read permission limited to the owner. If the file
     * cannot be opened, nothing is written. If the write fails, the stream is still closed in the
     * finally block.
     */
    private static void writeKey(String name, String key) {
        File f = new File(name);
        f.delete();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            f.setReadable(true,true);
        } catch (FileNotFoundException e) {
            Log.e("Recorder","Can't create key file");
        } 
        try {
            if (fos != null) {
                try {
                    fos.write(key.getBytes());
                } finally {
                    fos.close();
                }
            }
        } catch(IOException e) {
            Log.e("Recorder","Can't write key file");
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller keeps ownership of both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
