// Stand-in for the ad SDK's ad request, under the name the app calls; no ad service is reached.
package c.a.b.a.a;

import android.os.Bundle;

public class e {

    /** The request's builder: b takes the extras for an adapter, d builds the request. */
    public static class a_2 {

        public a_2 b(Class<?> adapter, Bundle bundle) {
            return this;
        }

        public e d() {
            return new e();
        }
    }
}
