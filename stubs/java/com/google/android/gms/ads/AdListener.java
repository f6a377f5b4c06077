/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the
 * app calls. It never loads or shows an ad. */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }
}
