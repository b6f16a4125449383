/*
 * Drives the phone sign-in, the first-run slides and the start-up routing under Robolectric
 * against a local ApiServer. Each test gets its own server from TestApp.startApi in setUp, and
 * tearDown stops it. Sign-in state lives in the SharedPref singleton, which the activities write
 * and the assertions read back. The first test follows one user from the code request through a
 * rejected code and an accepted code, then the three slides, and ends on the clients list. The
 * second seeds a session with TestApp.signIn and checks where AppStartTest.start lands.
 */
package brirevio.anim8.com.anim8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brirevio.anim8.com.anim8.ui.activity.ImageSliderAvtivity;
import brirevio.anim8.com.anim8.ui.activity.LoginActivity;
import brirevio.anim8.com.anim8.ui.activity.MainActivity;
import brirevio.anim8.com.anim8.ui.activity.ProfileTopLayerActivity;
import brirevio.anim8.com.anim8.utils.SharedPref;
import standin.ApiServer;

/** Sign-in by phone, the first-run slides and the splash screen's routes for a saved session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ApiServer api;
    /**
     * SharedPref is a singleton, so values the activities store are readable here without any
     * context being passed.
     */
    private final SharedPref pref = SharedPref.INSTANCE;

    @Before
    public void setUp() throws Exception {
        api = TestApp.startApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Returns the resource id that the dot's drawable was created from, which tells the selected
     * indicator drawable from the unselected one.
     */
    private static int dot(Activity slides, int id) {
        return shadowOf(((ImageView) slides.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aNewUserSignsInAndTheSlidesLeadToTheClients() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhone)).setText(TestApp.PHONE);
        login.findViewById(R.id.btnSendCode).performClick();
        TextView message = login.findViewById(R.id.tvMessage);
        TestApp.waitUntil(() -> message.getText().length() > 0);
        assertEquals("A verification code was sent to " + TestApp.PHONE, message.getText().toString());

        String code = api.lastCode(TestApp.PHONE);
        EditText codeField = login.findViewById(R.id.etCode);
        // Picks a code that cannot match: if the real code is "0000" it types "1111", otherwise it
        // types "0000".
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.btnConfirm).performClick();
        TestApp.waitUntil(() -> login.findViewById(R.id.snackbar_text) != null);
        assertEquals("Invalid verification code", ((TextView) login.findViewById(R.id.snackbar_text)).getText().toString());
        // A rejected code must leave the signed-in flag unset or false.
        assertFalse(pref.getBoolean(pref.getIS_LOGIN(), false));

        codeField.setText(code);
        login.findViewById(R.id.btnConfirm).performClick();
        // The login screen finishing is the sign that the accepted code was handled and the
        // session stored.
        TestApp.waitUntil(login::isFinishing);
        assertTrue(pref.getBoolean(pref.getIS_LOGIN(), false));
        assertEquals(TestApp.PHONE, pref.getString(pref.getPHONE_NUM(), ""));
        JSONObject user = new JSONObject(pref.getString(pref.getUSER_DETAILS(), ""));
        assertEquals("Nimal Perera", user.getString("name"));
        assertEquals("tok-nimal-7f3a9c", pref.getString(pref.getAUTH_TOKEN(), ""));

        // The intent the login screen started is opened here, and it must be the slides screen.
        Activity slides = TestApp.open(shadowOf(login).getNextStartedActivity());
        assertTrue(slides instanceof ImageSliderAvtivity);
        ViewPager pager = slides.findViewById(R.id.viewPager);
        View next = slides.findViewById(R.id.btnNext);
        assertEquals(3, pager.getAdapter().getCount());
        // Next stays hidden on the first of the three pages.
        assertEquals(View.GONE, next.getVisibility());
        pager.setCurrentItem(2);
        // Idling the main looper for a second lets work posted on the page change run before the
        // button and the dots are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.drawable_indicator_not_selected, dot(slides, R.id.firstDotImageView));
        assertEquals(R.drawable.drawable_indicator_selected, dot(slides, R.id.thirdDotImageView));
        assertEquals(View.VISIBLE, next.getVisibility());
        // On the last page the row of dots is hidden while Next is shown.
        assertEquals(View.GONE, slides.findViewById(R.id.viewPagerIndicatorIconsLayout).getVisibility());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.drawable_indicator_selected, dot(slides, R.id.secondDotImageView));
        assertEquals(View.GONE, next.getVisibility());
        // Back to page 1 before the Next button has finished showing.
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        // The looper runs only after both moves, so the last page's reveal of Next must not
        // survive the return to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, slides.findViewById(R.id.viewPagerIndicatorIconsLayout).getVisibility());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Next is tapped only after the last page's state has settled.
        next.performClick();

        Intent clientsIntent = shadowOf(slides).getNextStartedActivity();
        // The "type" extra selects the clients screen, and the wait below needs the server's two
        // clients to be listed.
        assertEquals(ProfileTopLayerActivity.class.getName(), clientsIntent.getComponent().getClassName());
        assertEquals("clients_screen", clientsIntent.getStringExtra("type"));
        RecyclerView clients = TestApp.open(clientsIntent).findViewById(R.id.rvRecyclerView);
        TestApp.waitUntil(() -> clients.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aSavedSessionGoesStraightPastLogin() throws Exception {
        // With no client saved, start-up routes to the clients screen; once TestApp.CLIENT is
        // saved, it goes to MainActivity instead.
        TestApp.signIn(api, TestApp.PHONE, null);
        Activity screen = AppStartTest.start();
        assertTrue(screen instanceof ProfileTopLayerActivity);
        assertEquals("clients_screen", screen.getIntent().getStringExtra("type"));

        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        assertTrue(AppStartTest.start() instanceof MainActivity);
    }
}
