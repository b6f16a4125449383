/*
 * Covers ProfileTopLayerActivity, whose "type" extra picks the clients list or the profile. It
 * also covers the logout round trip through MainActivity and the payment history. Each test gets a
 * fresh ApiServer in startApi, seeds the session with TestApp.signIn and reads back the SharedPref
 * singleton that the activities write to. The helpers build the activity for a type, wait for the
 * shared rvRecyclerView to fill, report which activity was started next and tap list rows with
 * touch events. Each getBoolean check passes the opposite of the expected value as its default, so
 * a flag that was never written fails the check.
 */
package brirevio.anim8.com.anim8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import brirevio.anim8.com.anim8.ui.activity.MainActivity;
import brirevio.anim8.com.anim8.ui.activity.ProfileTopLayerActivity;
import brirevio.anim8.com.anim8.utils.SharedPref;
import standin.ApiServer;

/** The clients list, the profile, logout and the payment history (ProfileTopLayerActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTopLayerTest {
    private final SharedPref pref = SharedPref.INSTANCE;
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = TestApp.startApi();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * setup takes the activity through creation, start and resume before it is returned.
     */
    static ProfileTopLayerActivity open(String type) {
        return Robolectric.buildActivity(ProfileTopLayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProfileTopLayerActivity.class).putExtra("type", type)).setup().get();
    }

    /** The list once it holds this many rows and shows them (the screen has room for three). */
    static RecyclerView list(Activity activity, int rows) throws InterruptedException {
        // The list is looked up inside the condition because it may not exist yet when the wait
        // starts.
        TestApp.waitUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.rvRecyclerView);
            // The item count and the laid-out children must both match: with rows 4 it needs at
            // least 3 children, with rows 0 none, so callers can read getChildAt right away.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && list.getChildCount() >= Math.min(rows, 3);
        });
        return activity.findViewById(R.id.rvRecyclerView);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started, which is how the tests assert that closing
        // only returned.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** A finger down and up on the row, which the list's GestureDetector takes for a tap. */
    static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // getX and getY are relative to the list, so the row's centre is already in the list's
        // coordinates.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // Both events share the current uptime as their down time, and the up comes 50 ms after
        // the down.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listsTheClientsWithTheSelectedOneMarked() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        RecyclerView list = list(open("clients_screen"), 2);
        View lotus = list.getChildAt(0), harbour = list.getChildAt(1);
        assertEquals("Lotus Bakery", text(lotus, R.id.tvName));
        assertEquals("Harbour Travels", text(harbour, R.id.tvName));
        // Only the selected client, in the first row, shows the check mark.
        assertEquals(View.VISIBLE, lotus.findViewById(R.id.ivChecked).getVisibility());
        assertEquals(View.GONE, harbour.findViewById(R.id.ivChecked).getVisibility());
    }

    @Test
    public void pickingAClientSavesItAndOpensTheAppTheFirstTimeOrElseReturns() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, null);
        ProfileTopLayerActivity first = open("clients_screen");
        // With no client saved, picking the second row saves CLIENT_WITHOUT_HISTORY, finishes the
        // screen and opens MainActivity.
        tap(list(first, 2), 1);
        assertEquals(TestApp.CLIENT_WITHOUT_HISTORY, pref.getString(pref.getSELECTED_CLIENT_ID(), ""));
        assertTrue(first.isFinishing());
        assertEquals(".ui.activity.MainActivity", started(first));

        // With a client now saved, picking one replaces it and only finishes, starting nothing.
        ProfileTopLayerActivity again = open("clients_screen");
        tap(list(again, 2), 0);
        assertEquals(TestApp.CLIENT, pref.getString(pref.getSELECTED_CLIENT_ID(), ""));
        assertTrue(again.isFinishing());
        assertNull(started(again));
    }

    @Test
    public void profileShowsTheUserTheClientCountAndTheClientsJobs() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        View profile = open("profile_screen").findViewById(R.id.rlContent);
        assertEquals("Nimal Perera", text(profile, R.id.tvName));
        // Two clients are available, and 3 completed plus 3 pending give a total of 6.
        assertEquals("2", text(profile, R.id.tvAvilableCompanies));
        assertEquals("Lotus Bakery", text(profile, R.id.tvCurrentClient));
        assertEquals("3", text(profile, R.id.tvCompleted));
        assertEquals("3", text(profile, R.id.tvPending));
        assertEquals("6", text(profile, R.id.tvTotal));
    }

    @Test
    public void logoutAfterConfirmationReturnsToLoginThroughMain() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_menu_profile).performClick();
        // The profile menu starts ProfileTopLayerActivity for a result, and that intent is reused
        // to build the screen.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ProfileTopLayerActivity profile = Robolectric.buildActivity(ProfileTopLayerActivity.class, intent).setup().get();

        profile.findViewById(R.id.viewLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming with the dialog's positive button ends the profile screen asynchronously,
        // hence the wait, and it finishes with result code 200.
        TestApp.waitUntil(profile::isFinishing);
        assertEquals(200, shadowOf(profile).getResultCode());

        // Delivering that result to MainActivity clears the signed-in flag and sends the user to
        // LoginActivity.
        shadowOf(main).receiveResult(intent, 200, shadowOf(profile).getResultIntent());
        assertFalse(pref.getBoolean(pref.getIS_LOGIN(), true));
        assertEquals(".ui.activity.LoginActivity", started(main));
    }

    @Test
    public void paymentHistoryListsTheTransactionsUnderDateHeadersOrSaysThereAreNone() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        ProfileTopLayerActivity profile = open("profile_screen");
        profile.findViewById(R.id.viewPaymentHistory).performClick();
        RecyclerView list = list(profile, 4);
        // Newest first: two paid on 2024-05-18, then two on 2024-05-10; a date header over each date.
        int header = profile.getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height);
        // Date headers take decoration space above a row, so the first row of each date group
        // carries the header height and the other rows carry none.
        String[] jobs = {"1004", "1002", "1005"};
        // Only three of the four rows are checked, since the screen shows three.
        for (int i = 0; i < 3; i++) {
            assertEquals("Job #" + jobs[i], text(list.getChildAt(i), R.id.tvJobId));
            // Row 1 shares row 0's date: 1004 has a header, 1002 has none, and 1005 starts the
            // next date with a header.
            assertEquals(i == 1 ? 0 : header, list.getLayoutManager().getTopDecorationHeight(list.getChildAt(i)));
        }
        assertEquals(View.GONE, profile.findViewById(R.id.tvNoTransactionsAvailable).getVisibility());

        // Switching to a client with no history and opening the profile again gives an empty list
        // and the no-transactions notice.
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT_WITHOUT_HISTORY);
        ProfileTopLayerActivity other = open("profile_screen");
        other.findViewById(R.id.viewPaymentHistory).performClick();
        list(other, 0);
        assertEquals(View.VISIBLE, other.findViewById(R.id.tvNoTransactionsAvailable).getVisibility());
    }

    @Test
    public void withNoClientChosenTheMenuIsHiddenAndCloseLogsOut() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, null);
        ProfileTopLayerActivity activity = open("clients_screen");
        // findViewById returns null, so with no client chosen the menu is absent from the layout,
        // not merely invisible.
        assertNull(activity.findViewById(R.id.home_menu_profile));
        // With no client chosen, closing signs out and goes to login instead of just returning.
        activity.findViewById(R.id.ibtnClose).performClick();
        assertFalse(pref.getBoolean(pref.getIS_LOGIN(), true));
        assertEquals(".ui.activity.LoginActivity", started(activity));
    }

    @Test
    public void theMenuSwitchesBetweenClientsAndProfileAndCloseReturns() throws Exception {
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        ProfileTopLayerActivity activity = open("clients_screen");
        activity.findViewById(R.id.home_menu_profile).performClick();
        // The switch to the profile counts as done once viewLogout exists; then the clients list
        // comes back with both rows.
        TestApp.waitUntil(() -> activity.findViewById(R.id.viewLogout) != null);
        activity.findViewById(R.id.home_menu_companies).performClick();
        list(activity, 2);
        // With a client chosen, close only finishes the screen: nothing is started and the session
        // remains.
        activity.findViewById(R.id.ibtnClose).performClick();
        assertTrue(activity.isFinishing());
        assertNull(started(activity));
        assertTrue(pref.getBoolean(pref.getIS_LOGIN(), false));
    }
}
