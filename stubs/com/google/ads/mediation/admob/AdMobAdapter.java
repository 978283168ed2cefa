// Stand-in for the ad SDK's mediation adapter; the app only names its class, to key the request's
// extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
