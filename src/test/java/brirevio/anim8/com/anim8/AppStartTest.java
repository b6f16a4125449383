package brirevio.anim8.com.anim8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: the launcher activity that the manifest
 * declares runs until the splash screen hands over, and the screen it reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the manifest's launcher activity and returns the screen the splash screen opened. */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = TestApp.open(launch);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity screen = TestApp.open(next);
        System.out.println("The app started at " + splash.getLocalClassName() + " and reached " + screen.getLocalClassName());
        return screen;
    }

    @Test
    public void startsAtTheSplashScreenAndReachesLogin() throws Exception {
        assertEquals("ui.activity.LoginActivity", start().getLocalClassName());
    }
}
