// Stand-in for the ad SDK's banner view, under the name the app calls; it shows and sends nothing.
package c.a.b.a.a;

import android.content.Context;
import android.view.View;

public class h extends View {
    private String adUnitId;
    private f adSize;
    private e request;

    public h(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(f adSize) {
        this.adSize = adSize;
    }

    /** Loads a banner for the request. */
    public void b(e request) {
        this.request = request;
    }
}
