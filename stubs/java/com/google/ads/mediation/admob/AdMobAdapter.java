// Stand-in for Google Mobile Ads' AdMobAdapter (the real SDK is not served here). Only its class
// is used: it names the network whose extras an AdRequest carries ("npa" = "1": non-personalised).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
