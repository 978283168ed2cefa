// Stand-in for the ad SDK's banner view, under the name the app calls; it shows and sends nothing.
package c.a.b.a.a;

import android.content.Context;
import android.view.View;

public class h extends View {

    public h(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(f adSize) {
    }

    /** Loads a banner for the request: with no ad service here, there is none to show. */
    public void b(e request) {
    }
}
