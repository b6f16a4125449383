// Stand-in for the crash-reporting kit (not served): a kit the app hands to Fabric.with. It
// collects and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
