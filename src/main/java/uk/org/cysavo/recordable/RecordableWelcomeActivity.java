/*
 * Adds ads, shown only in the free build, to the setup welcome screen; the build counts as pro
 * when the version integer resource is above zero. onCreate preloads an interstitial, loads a
 * banner if the layout has one, and asks Presage for an interstitial. mShowAdMob becomes true only
 * when Presage reports no ad, so showAd shows the preloaded interstitial only after that callback.
 * The Next button picks the next setup screen from the USB debugging and connection state, then
 * closes this one.
 */
package uk.org.cysavo.recordable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.setup.DebugActivity;
import uk.org.cysavo.recorder.setup.DisconnectActivity;
import uk.org.cysavo.recorder.setup.SetupWelcomeActivity;
import uk.org.cysavo.recorder.setup.UtilActivity;

public class RecordableWelcomeActivity extends SetupWelcomeActivity implements RecorderDefs
{
    /**
     * Created only in the free build; showAd tests mPro first, so this is not used when it is
     * null.
     */
    private InterstitialAd mInterstitial;
    private boolean mShowAdMob;
    boolean mPro;

    /**
     * The else belongs to the inner isLoaded check, so an interstitial that has not finished
     * loading is skipped with a log line, not retried.
     */
    void showAd()
    {
        if (mPro == false && mShowAdMob == true)
	        if (mInterstitial.isLoaded())
	            mInterstitial.show();
	        else
	            Log.w ("Recorder", "No ad");
    }

    @SuppressLint("WrongViewCast")
	@Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPro = (getResources().getInteger(R.integer.version) > 0);

        if (mPro == false)
        {
	        // Pre load the interstitial ad
            mInterstitial = new InterstitialAd (this);
            mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        
		    // Create ad request for the interstitial
		    AdRequest adRequest = new AdRequest.Builder().build();
		    
		    mInterstitial.setAdListener(new AdListener()
            {
	            @Override public void onAdLoaded()
	            {
	            	Log.w ("Recorder", "onAdLoaded");
	            }
            });

            mInterstitial.loadAd(adRequest);
        }

    	Button nextButton = (Button)findViewById(R.id.ok);
    	nextButton.setOnClickListener(new View.OnClickListener()
        {
		     @Override public void onClick (View view)
		     {
		    	 Log.w("Recorder", "Next");
		   		 // USB debugging on leads to UtilActivity, a connection leads to
		   		 // DisconnectActivity, and otherwise DebugActivity opens.
		   		 if (DebugActivity.usbDebugEnabled(getContentResolver()))
		   		 {
		        	startActivity(new Intent(RecordableWelcomeActivity.this, UtilActivity.class));
		   			finish();
		   			showAd();
		         } else if (DisconnectActivity.isConnected(RecordableWelcomeActivity.this)) {
	        		startActivity(new Intent(RecordableWelcomeActivity.this, DisconnectActivity.class));
		   			finish();
		   			showAd();
		         } else {
		        	startActivity(new Intent(RecordableWelcomeActivity.this, DebugActivity.class));
		        	showAd();
		   			finish();
		   		}
            }
        });
        
        // AdMob
        
        if (mPro == false)
        {
	        AdView adMob = (AdView)findViewById(R.id.adView);
	        // The null check lets layouts without a banner view work.
	        if (adMob != null)
		    {
		    	AdRequest adRequest = new AdRequest.Builder().build();
		        adMob.loadAd(adRequest);
		    }
        }
        
        // Presage
        
        if (mPro == false)
        {
        	Presage.getInstance().adToServe("interstitial", new IADHandler()
            {
				@Override public void onAdNotFound()
				{
					Log.i("Recorder", "Presage: ad not found");
					mShowAdMob = true;
				}

				@Override public void onAdFound()
				{
					Log.i("Recorder", "Presage: ad found");
				}

				@Override public void onAdClosed()
				{
					Log.i("Recorder", "Presage: ad closed");
				}
            });
        }
	}
}
