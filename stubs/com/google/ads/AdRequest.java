/*
 * Stand-in for the legacy AdMob SDK's ad request (com.google.ads.AdRequest), which no registry here
 * serves. It carries nothing: the stand-in AdView loads no ad.
 */
package com.google.ads;

public class AdRequest {
}
