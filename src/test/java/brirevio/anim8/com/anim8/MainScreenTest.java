/*
 * Exercises MainActivity's tabs, indexed 0 to 3, against a local ApiServer. It covers the home
 * dashboard, the in-progress jobs with their expandable line items and payment dialog, the
 * completed grid with its details view, and a server error. Each test starts its own server, and
 * open signs in through TestApp before building the activity, so every check runs on data the
 * server has returned. The static helpers read text and lists, scroll a row into place and tap
 * views with real touch events.
 */
package brirevio.anim8.com.anim8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import brirevio.anim8.com.anim8.ui.activity.MainActivity;
import standin.ApiServer;

/** Issue 6: the main screen's home, in-progress and completed tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ApiServer api;

    @After
    public void stopApi() {
        // api stays null when a test fails before startApi, so the guard keeps cleanup from
        // throwing.
        if (api != null) api.stop();
    }

    /** Signs in with that client and opens the main screen, once its dashboard is shown. */
    static MainActivity open(ApiServer api, String phone, String client) throws Exception {
        TestApp.signIn(api, phone, client);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for a non-empty total, not just for the view, keeps callers from reading the
        // dashboard before its figures are set.
        TestApp.waitUntil(() -> main.getHomeFragment().getView() != null
                && !text(main.getHomeFragment().getView(), R.id.tvTotal).isEmpty());
        return main;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    /** Scrolls the list to the row and returns it once laid out. */
    static View row(RecyclerView list, int position) {
        // scrollToPosition only requests the scroll; the view holder appears after layout, hence
        // the wait.
        list.scrollToPosition(position);
        try {
            TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        } catch (InterruptedException e) {
            // The interrupt is made unchecked so row needs no throws clause and can be called
            // inside the conditions given to waitUntil.
            throw new IllegalStateException(e);
        }
        // The holder is looked up again because the wait's condition cannot hand it back.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger's tap on the view where it shows within the parent, which reads the touch. */
    static void tap(View parent, View view) {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        parent.getLocationInWindow(origin);
        // Window positions are made relative to the parent and the view's centre is added: a view
        // at x 120, 80 wide, in a parent at x 20 is tapped at 140.
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        // A centre beyond the parent's size means the view lies off screen, where a tap would hit
        // nothing.
        assertTrue("not shown", x < parent.getWidth() && y < parent.getHeight());
        // A down at 0 ms and an up at 50 ms go to the parent, so the parent's own touch handling
        // decides what the tap does, not a click listener on the child.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean expanded(View row) {
        // A row counts as expanded when its line-item wrapper is visible.
        return row.findViewById(R.id.rl_item_wrapper).getVisibility() == View.VISIBLE;
    }

    @Test
    public void homeShowsTheDashboardAndUnpaidJobsAndItsCardsMoveToTheirTabs() throws Exception {
        api = TestApp.startApi();
        MainActivity main = open(api, TestApp.PHONE, TestApp.CLIENT);
        View home = main.getHomeFragment().getView();
        // Name, in-progress count, completed count, total and due balance are joined by spaces and
        // checked in one comparison.
        assertEquals("Nimal Perera 3 3 6 22600.0", text(home, R.id.tvName) + " " + text(home, R.id.tvInProgressCount) + " "
                + text(home, R.id.tvCompletedCount) + " " + text(home, R.id.tvTotal) + " " + text(home, R.id.tvDueBalance));
        RecyclerView unpaid = list(home, R.id.rvRecyclerView);
        TestApp.waitUntil(() -> unpaid.getAdapter().getItemCount() == 3);
        // The first unpaid row is job 1006, which owes 6900.00.
        assertEquals("1006 Rs 6900.00", text(row(unpaid, 0), R.id.tvCode) + " " + text(row(unpaid, 0), R.id.tvDueAmout));

        // The dashboard cards and the floating button switch to tabs 1, 2 and 3, and back from
        // tabs 1 and 3 returns to home at 0 instead of leaving the activity.
        home.findViewById(R.id.viewInProgress).performClick();
        assertEquals(1, main.getCurrentTab());
        main.onBackPressed();
        assertEquals(0, main.getCurrentTab());
        home.findViewById(R.id.viewCompleted).performClick();
        assertEquals(2, main.getCurrentTab());
        main.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(3, main.getCurrentTab());
        main.onBackPressed();
        assertEquals(0, main.getCurrentTab());
    }

    @Test
    public void inProgressSwitchesListsLoadsLineItemsIntoTheRowAndOpensThePaymentDialog() throws Exception {
        api = TestApp.startApi();
        MainActivity main = open(api, TestApp.PHONE, TestApp.CLIENT);
        main.moveTheTab(1);
        View tab = main.getInProgressFragment().getView();
        RecyclerView jobs = list(tab, R.id.rvRecyclerview);
        TestApp.waitUntil(() -> jobs.getAdapter().getItemCount() == 3);
        // Three jobs are in progress, and two of them are unpaid.
        assertEquals("3 2", text(tab, R.id.tvOnGoingCount) + " " + text(tab, R.id.tvOnGoinUnPaidCount));
        // With three jobs and two unpaid, the second row is the one whose pay button is hidden.
        assertEquals(View.GONE, row(jobs, 1).findViewById(R.id.rlPayForTheJob).getVisibility());

        // Line items open in the tapped row only.
        row(jobs, 0).findViewById(R.id.rlLineItems).performClick();
        TestApp.waitUntil(() -> expanded(row(jobs, 0)));
        assertEquals(1, list(row(jobs, 0), R.id.rvRecyclerView).getAdapter().getItemCount());
        // Opening row 2 must close row 0, so at most one row is open at a time.
        row(jobs, 2).findViewById(R.id.rlLineItems).performClick();
        TestApp.waitUntil(() -> expanded(row(jobs, 2)));
        assertEquals(2, list(row(jobs, 2), R.id.rvRecyclerView).getAdapter().getItemCount());
        assertFalse(expanded(row(jobs, 0)));

        // The other list, and the tab listed afresh, start with no row open, and a row opens there.
        tab.findViewById(R.id.viewUnPaid).performClick();
        // The unpaid filter reuses the same RecyclerView, which now holds the two unpaid jobs.
        assertEquals(2, jobs.getAdapter().getItemCount());
        assertFalse(expanded(row(jobs, 1)));
        row(jobs, 0).findViewById(R.id.rlLineItems).performClick();
        TestApp.waitUntil(() -> expanded(row(jobs, 0)));
        // Leaving the tab and coming back lists the jobs again, and that must drop the open row.
        main.moveTheTab(0);
        main.moveTheTab(1);
        TestApp.waitUntil(() -> !expanded(row(jobs, 0)));
        row(jobs, 0).findViewById(R.id.rlLineItems).performClick();
        TestApp.waitUntil(() -> expanded(row(jobs, 0)));

        // A third row exists here, so listing the tab again has left the unpaid filter; this row's
        // pay button opens the dialog for its job.
        row(jobs, 2).findViewById(R.id.rlPayForTheJob).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnProceed) != null);
        Dialog pay = ShadowDialog.getLatestDialog();
        View shown = pay.getWindow().getDecorView();
        // The dialog shows the user, the current client, the full payment of 8800.00 and two line
        // items.
        assertEquals("Nimal Perera Lotus Bakery 8800.00 2", text(shown, R.id.tvName) + " " + text(shown, R.id.tvCurrentClient)
                + " " + text(shown, R.id.tvFullPayment) + " " + list(shown, R.id.rvRecyclerView).getAdapter().getItemCount());
        View proceed = pay.findViewById(R.id.btnProceed);
        // Proceed follows the checkbox both ways: disabled when shown, enabled when ticked,
        // disabled again when unticked.
        assertFalse(proceed.isEnabled());
        ((CheckBox) pay.findViewById(R.id.checkBox)).setChecked(true);
        assertTrue(proceed.isEnabled());
        ((CheckBox) pay.findViewById(R.id.checkBox)).setChecked(false);
        assertFalse(proceed.isEnabled());

        // Closed, it stays closed when the screen comes back and lists its tabs again.
        pay.findViewById(R.id.btnCancel).performClick();
        // A pause and a resume make the activity list its tabs again; waiting for a new fragment
        // view proves this happened before the dialogs are counted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        TestApp.waitUntil(() -> main.getInProgressFragment().getView() != tab);
        // Only one payment dialog was ever shown, so the resume did not reopen the cancelled one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.btnProceed) != null).count());
    }

    @Test
    public void completedShowsTheGridAndAJobsDetailsWithItsLineItemsUntilBack() throws Exception {
        api = TestApp.startApi();
        MainActivity main = open(api, TestApp.PHONE, TestApp.CLIENT);
        main.moveTheTab(2);
        RecyclerView grid = list(main.getCompletedFragment().getView(), R.id.rvAllJobs);
        TestApp.waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("3", text(main.getCompletedFragment().getView(), R.id.tvOnGoingCount));

        // The grid cell is tapped by touch rather than performClick, so the grid's own tap
        // handling is what opens the details.
        tap(grid, row(grid, 0));
        // tvBack appearing anywhere in the activity marks the details view as shown.
        TestApp.waitUntil(() -> main.findViewById(R.id.tvBack) != null);
        // The details sit in a child fragment placed in the completed fragment's rlContent.
        View details = main.getCompletedFragment().getChildFragmentManager().findFragmentById(R.id.rlContent).getView();
        assertEquals("ready for collection", text(details, R.id.tvDeliveryStatus));
        details.findViewById(R.id.rlLineItems).performClick();
        TestApp.waitUntil(() -> list(details, R.id.rvRecyclerView).getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.rl_item_wrapper).getVisibility());

        details.findViewById(R.id.tvBack).performClick();
        TestApp.waitUntil(() -> main.findViewById(R.id.tvBack) == null);
        // After back, tvBack is gone and one entry still remains on the child back stack.
        assertEquals(1, main.getCompletedFragment().getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aClientWithNoCompletedJobsShowsNoneThere() throws Exception {
        api = TestApp.startApi();
        MainActivity main = open(api, TestApp.PHONE, TestApp.CLIENT_WITHOUT_HISTORY);
        View home = main.getHomeFragment().getView();
        // This client has 2 jobs in progress, 0 completed and a due balance of 36800.0.
        assertEquals("2 0 36800.0", text(home, R.id.tvInProgressCount) + " " + text(home, R.id.tvCompletedCount)
                + " " + text(home, R.id.tvDueBalance));
        main.moveTheTab(2);
        View tab = main.getCompletedFragment().getView();
        // The count is read only once it becomes "0", since the tab fills it in from the server.
        TestApp.waitUntil(() -> "0".equals(text(tab, R.id.tvOnGoingCount)));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvNoTransactionsAvailable).getVisibility());
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        api = TestApp.startApi();
        // Signed in with client "13", the server answers with an error, and the snackbar must show
        // the server's message.
        TestApp.signIn(api, TestApp.PHONE, "13");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.waitUntil(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals("This client is not available to you", text(main.getWindow().getDecorView(), R.id.snackbar_text));
    }
}
