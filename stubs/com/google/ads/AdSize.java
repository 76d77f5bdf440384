/*
 * Stand-in for the legacy AdMob SDK's banner size (com.google.ads.AdSize), which no registry here
 * serves. Only the constant this app uses.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
