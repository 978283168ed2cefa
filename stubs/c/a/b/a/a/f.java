// Stand-in for the ad SDK's ad size, under the name the app calls.
package c.a.b.a.a;

import android.content.Context;

public class f {

    /** The banner size for a screen width in density-independent pixels. */
    public static f a(Context context, int width) {
        return new f();
    }
}
