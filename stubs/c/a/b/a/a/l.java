// Stand-in for the ad SDK's interstitial, under the name the app calls; it shows and sends nothing.
package c.a.b.a.a;

import android.content.Context;

public class l {
    private boolean loaded = false;

    public l(Context context) {
    }

    public void f(String adUnitId) {
    }

    /** Loads an interstitial for the request: a blank one, at once. */
    public void c(e request) {
        loaded = true;
    }

    /** Whether one is loaded and not yet shown. */
    public boolean b() {
        return loaded;
    }

    /** Shows the loaded interstitial; the next one must be loaded again. */
    public void i() {
        loaded = false;
    }
}
