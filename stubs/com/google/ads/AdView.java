/*
 * Stand-in for the legacy AdMob SDK's banner view (com.google.ads.AdView), which no registry here
 * serves. The ad service is not rebuilt: this is a plain view that shows nothing, with only the
 * members this app calls.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads no ad: the banner stays empty. */
	public void loadAd(AdRequest request) {
	}
}
