/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the
 * app calls. It never loads or shows an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener listener)
    {
    }

    public void loadAd(AdRequest request)
    {
    }

    /**
     * Always false here; the SDK returns true once an ad has loaded.
     */
    public boolean isLoaded()
    {
        return false;
    }

    public void show()
    {
    }
}
