package hundred.five.tools.ads;

import android.app.Activity;

import boost.increase.volume.AppRater;

/**
 * A stand-in for the HfAds ad service, which is not rebuilt here: it has no ads to show, and back
 * goes straight to the rate prompt.
 */
public class HfAds
{
	public HfAds(Activity activity, Object options) {}

	public void onCreate() {}

	public void onResume() {}

	public void onPause() {}

	public void loadAppNext() {}

	/** Returns whether the activity may go back. */
	public boolean onBackPressed(AppRater appRater)
	{
		return appRater.doRate();
	}
}
