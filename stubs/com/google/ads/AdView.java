/*
 * Stand-in for the legacy AdMob SDK's banner view (com.google.ads.AdView), which no registry here
 * serves. The ad service is not rebuilt: this is a plain view that takes the size of its AdSize,
 * as a banner does, and shows nothing, with only the members this app calls.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		// The adUnitId argument is dropped here, while the AdMob SDK's AdView uses it to request
		// ads.
		this.adSize = adSize;
	}

	/** Loads no ad: the banner stays empty. */
	public void loadAd(AdRequest request) {
	}

	/** The AdSize in dp, resolved against the room the parent offers. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
	}
}
