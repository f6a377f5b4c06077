/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the
 * app calls. It never loads or shows an ad. */
package com.google.android.gms.ads;

public class AdRequest
{
    private AdRequest()
    {
    }

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
