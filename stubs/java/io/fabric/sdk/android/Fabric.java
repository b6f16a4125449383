// Stand-in for the crash-reporting kit loader (not served). It only accepts the kits the app
// passes at start-up and keeps one shared instance; it sends and records no crash data.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** A pluggable part handed to {@link #with}. */
    public abstract static class Kit {
    }

    private static Fabric sInstance;

    private Fabric() {
    }

    /** The first call creates the shared instance; later calls return it unchanged. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
