// Stand-in for the ad SDK's ad request, under the name the app calls; no ad service is reached.
package c.a.b.a.a;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class e {
    private final Map<Class<?>, Bundle> extras;

    e(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    /** The request's builder: b adds the extras for an adapter, d builds the request. */
    public static class a_2 {
        private final Map<Class<?>, Bundle> extras = new HashMap<Class<?>, Bundle>();

        public a_2 b(Class<?> adapter, Bundle bundle) {
            extras.put(adapter, bundle);
            return this;
        }

        public e d() {
            return new e(new HashMap<Class<?>, Bundle>(extras));
        }
    }
}
