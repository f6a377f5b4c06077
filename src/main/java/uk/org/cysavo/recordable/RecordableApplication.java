/*
 * Holds process-wide state in plain fields with getters and setters, which the activities share
 * through getApplication. Nothing is saved, so every value returns to its default when the process
 * starts again. Gestures start on; the plugin flag, detected mode, clamp and swap start off or
 * zero; the directory, service and projection intent start null.
 */
package uk.org.cysavo.recordable;

import android.app.Application;
import android.content.Intent;

public class RecordableApplication extends Application
{
	public String getDir()
	{
		return mDir;
	}

	public void setDir(String dir)
	{
		mDir = dir;
	}

	/**
	 * Read by getActivationService but set by setUseService; a non-null value raises the lowest
	 * video mode the preferences screen offers to 2.
	 */
	public String getActivationService()
	{
		return mUseService;
	}

	public void setUseService(String service)
	{
		mUseService = service;
	}

	public boolean getRoot()
	{
		return mIsRoot;
	}

	public void setRoot(boolean isRoot)
	{
		mIsRoot = isRoot;
	}

	public int getRecordCount()
	{
		return mRecordCount;
	}

	public void setRecordCount(int recordCount)
	{
		mRecordCount = recordCount;
	}

	public boolean getGestures()
	{
		return mGestures;
	}

	public void setGestures(boolean enabled)
	{
		mGestures = enabled;
	}

	/**
	 * The preferences screen treats a non-null intent as projection capture and removes its video
	 * mode options.
	 */
	public Intent getProjectionIntent()
	{
		return mProjection;
	}

	public void setProjection(Intent intent)
	{
		mProjection = intent;
	}

	public boolean getUsePlugin()
	{
		return mUsePlugin;
	}

	public void setUsePlugin(boolean plugin)
	{
		mUsePlugin = plugin;
	}

	public int getDetectedVideoMode()
	{
		return mDetectedVideoMode;
	}

	public void setDetectedVideoMode(int mode)
	{
		mDetectedVideoMode = mode;
	}

	public boolean getDetectedClamp()
	{
		return mClamp;
	}

	public void setDetectedClamp(boolean clamp)
	{
		mClamp = clamp;
	}

	public boolean getDetectedSwap()
	{
		return mSwap;
	}

	public void setDetectedSwap(boolean swap)
	{
		mSwap = swap;
	}

	private String mDir;
	private String mUseService;
	private boolean mIsRoot;
	private int mRecordCount;
	private boolean mGestures = true;
	private Intent mProjection;
	private boolean mUsePlugin = false;
	private int mDetectedVideoMode = 0;
	private boolean mClamp = false;
	private boolean mSwap = false;
}
