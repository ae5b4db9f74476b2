package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader, which is not served by any reachable registry. with()
 * only remembers the kits it was given; nothing is started or sent.
 */
public class Fabric {

    private static Fabric singleton;
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }
}
