/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the
 * app calls. It never loads or shows an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    private String mAdUnitId;
    private AdListener mListener;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        mListener = listener;
    }

    public void loadAd(AdRequest request)
    {
    }

    public boolean isLoaded()
    {
        return false;
    }

    public void show()
    {
    }
}
