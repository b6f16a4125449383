/*
 * Exercises the main screen's chat tab against the local API server and the chat service the
 * SendBird SDK connects to. It covers listing channels, sending messages, receiving one from
 * another connection, finding the user's channel among many, and the reorder buttons that post
 * into the chat. The view lookups come from MainScreenTest. In each screen test openChat runs
 * first because it starts the server that stopApi stops. The last test checks the date and
 * file-size helpers directly, without a screen.
 */
package brirevio.anim8.com.anim8;

import static brirevio.anim8.com.anim8.MainScreenTest.list;
import static brirevio.anim8.com.anim8.MainScreenTest.open;
import static brirevio.anim8.com.anim8.MainScreenTest.row;
import static brirevio.anim8.com.anim8.MainScreenTest.tap;
import static brirevio.anim8.com.anim8.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.sendbird.android.OpenChannel;
import com.sendbird.android.OpenChannelListQuery;
import com.sendbird.android.SendBird;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import brirevio.anim8.com.anim8.ui.activity.MainActivity;
import brirevio.anim8.com.anim8.utils.DateUtils;
import brirevio.anim8.com.anim8.utils.FileUtils;
import standin.ApiServer;

/** Issue 8: the chat tab, with the user's own channel and another party in the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Set only by openChat. The last test never calls it, so stopApi must accept null.
     */
    private ApiServer api;
    private MainActivity main;

    @After
    public void stopApi() {
        if (api != null) api.stop();
    }

    /** Opens the main screen, then its chat tab through the floating button. */
    private RecyclerView openChat(String phone, String client) throws Exception {
        api = TestApp.startApi();
        main = open(api, phone, client);
        // The chat fragment's views are read only after the floating button has switched to the
        // chat tab.
        main.findViewById(R.id.floatingActionButton).performClick();
        return list(main.getChatFragment().getView(), R.id.rvChat);
    }

    private static void send(RecyclerView chat, String text) {
        // The message box and send button sit in the chat list's parent view, so both are found
        // from there.
        View tab = (View) chat.getParent();
        ((EditText) tab.findViewById(R.id.etMessage)).setText(text);
        tab.findViewById(R.id.btnSend).performClick();
    }

    private static String message(RecyclerView chat, int position) {
        // Position 0 is the newest message, because the list shows newest first.
        return text(row(chat, position), R.id.text_open_chat_message_right);
    }

    @Test
    public void listsBothChannelsAndShowsSentMessagesWithTimesAndADateDivider() throws Exception {
        RecyclerView chat = openChat(TestApp.OTHER_PHONE, "13");
        RecyclerView channels = list((View) chat.getParent(), R.id.rvRecyclerView);
        TestApp.waitUntil(() -> channels.getAdapter().getItemCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Designer", "Customer Care")), new HashSet<>(Arrays.asList(text(row(channels, 0),
                R.id.text_open_channel_list_name), text(row(channels, 1), R.id.text_open_channel_list_name))));

        int before = chat.getAdapter().getItemCount();
        // The minute is taken before and after sending, so the shown time may match either one if
        // a minute boundary passes in between.
        String minute = new SimpleDateFormat("HH:mm").format(new Date());
        send(chat, "Hello designer");
        // An empty text adds no row, which is why three sends grow the count by two.
        send(chat, "");
        send(chat, "The logo in blue, please");
        String later = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals(before + 2, chat.getAdapter().getItemCount());
        assertEquals("", text((View) chat.getParent(), R.id.etMessage));
        assertEquals("The logo in blue, please", message(chat, 0));
        assertEquals("Hello designer", message(chat, 1));
        String time = text(row(chat, 0), R.id.text_open_chat_time_right);
        assertTrue(time, time.equals(minute) || time.equals(later));
        // A row of the same day as its older neighbour hides the divider. The oldest row has no
        // older neighbour, so it shows today's date in full.
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.text_open_chat_date).getVisibility());
        View oldest = row(chat, chat.getAdapter().getItemCount() - 1);
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.text_open_chat_date).getVisibility());
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(new Date()), text(oldest, R.id.text_open_chat_date));

        // Opened again, the chat tab loads the channel's messages, newest first.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity's chat fragment may not have a view yet, so the test waits before
        // reading its list.
        TestApp.waitUntil(() -> again.getChatFragment().getView() != null);
        RecyclerView reopened = list(again.getChatFragment().getView(), R.id.rvChat);
        // The same count after reloading shows the two sent messages were stored by the chat
        // service, and the empty one never was.
        assertEquals(before + 2, reopened.getAdapter().getItemCount());
        assertEquals("The logo in blue, please", message(reopened, 0));
    }

    @Test
    public void anotherUsersMessageArrivesOnlyFromTheUsersChannel() throws Exception {
        RecyclerView chat = openChat(TestApp.PHONE, TestApp.CLIENT_WITHOUT_HISTORY);
        send(chat, "Any news on the brochures?");
        List<OpenChannel> channels = new ArrayList<>();
        // Every page of the open channel list is gathered by calling next until hasNext is false.
        OpenChannelListQuery query = OpenChannel.createOpenChannelListQuery();
        while (query.hasNext()) query.next((list, e) -> channels.addAll(list));
        // A second connection under a fresh user id plays the other party. The nanoTime suffix
        // keeps the id from clashing with earlier runs.
        SendBird.Connection designer = new SendBird.Connection();
        designer.connect("designer-" + System.nanoTime(), null);
        int before = chat.getAdapter().getItemCount();
        for (OpenChannel channel : channels) {
            // The user's channel is named CHANNEL_, then the phone, an underscore and the client.
            // Only that channel gets the message the user should see; every other channel gets one
            // that must not appear.
            boolean own = channel.getName().equals("CHANNEL_" + TestApp.PHONE + "_" + TestApp.CLIENT_WITHOUT_HISTORY);
            designer.sendUserMessage(channel, own ? "Printing tomorrow" : "Customer care is open", null);
        }
        designer.disconnect();
        // The test waits for exactly one new row, the message sent to the user's own channel.
        TestApp.waitUntil(() -> chat.getAdapter().getItemCount() == before + 1);
        assertEquals("Printing tomorrow", message(chat, 0));
        // Shown apart from the user's own message.
        assertNotEquals(chat.getAdapter().getItemViewType(0), chat.getAdapter().getItemViewType(1));
    }

    @Test
    public void theUsersChannelPastTheFirstPageIsFoundAndNotMadeAgain() throws Exception {
        // Forty extra channels push the user's channel past the first page of the list query.
        SendBird.connect("organiser", null);
        for (int i = 0; i < 40; i++) OpenChannel.createChannelWithOperatorUserIds("Workshop " + i, null, null, null, null);
        RecyclerView chat = openChat(TestApp.OTHER_PHONE, TestApp.CLIENT_WITHOUT_HISTORY);
        TestApp.waitUntil(() -> list((View) chat.getParent(), R.id.rvRecyclerView).getAdapter().getItemCount() == 2);
        // A second activity repeats the channel lookup. The counts below show it found the
        // existing channels instead of creating new ones.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> names = new ArrayList<>();
        OpenChannelListQuery query = OpenChannel.createOpenChannelListQuery();
        while (query.hasNext()) query.next((list, e) -> list.forEach(channel -> names.add(channel.getName())));
        // A count of one for both names means neither the user's channel nor the shared support
        // channel was created twice.
        assertEquals(1, Collections.frequency(names, "CHANNEL_" + TestApp.OTHER_PHONE + "_" + TestApp.CLIENT_WITHOUT_HISTORY));
        assertEquals(1, Collections.frequency(names, "Customer Care"));
        // Sending still works on the channel found past the first page.
        send(chat, "Are the luggage tags ready?");
        assertEquals("Are the luggage tags ready?", message(chat, 0));
    }

    @Test
    public void reorderingALineItemAndACompletedJobSendsThemToTheChat() throws Exception {
        RecyclerView chat = openChat(TestApp.PHONE, TestApp.CLIENT);
        // Tab 1 shows the in-progress jobs. The test waits for the three that the server returns
        // for this client.
        main.moveTheTab(1);
        RecyclerView jobs = list(main.getInProgressFragment().getView(), R.id.rvRecyclerview);
        TestApp.waitUntil(() -> jobs.getAdapter().getItemCount() == 3);
        // Clicking the line-items header loads that job's items into a nested list inside the row.
        row(jobs, 0).findViewById(R.id.rlLineItems).performClick();
        TestApp.waitUntil(() -> list(row(jobs, 0), R.id.rvRecyclerView).getAdapter().getItemCount() == 1);
        // Reorder on a line item posts a message naming the item at once, so the assertion needs
        // no wait.
        row(list(row(jobs, 0), R.id.rvRecyclerView), 0).findViewById(R.id.rlReorderItems).performClick();
        assertEquals("Reorder Item 5008", message(chat, 0));

        main.moveTheTab(2);
        RecyclerView grid = list(main.getCompletedFragment().getView(), R.id.rvAllJobs);
        TestApp.waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        // Tapping the second job in the completed grid opens its details. btnReorder can be found
        // once those details are shown.
        tap(grid, row(grid, 1));
        TestApp.waitUntil(() -> main.findViewById(R.id.btnReorder) != null);
        // On the default screen the job's details scroll to its line items, and a finger reaches them.
        View details = main.getCompletedFragment().getChildFragmentManager().findFragmentById(R.id.rlContent).getView();
        details.findViewById(R.id.rlLineItems).performClick();
        View reorder = row(list(details, R.id.rvRecyclerView), 0).findViewById(R.id.rlReorderItems);
        // requestRectangleOnScreen scrolls the details so that the button lies on screen before
        // the simulated touch lands on it.
        reorder.requestRectangleOnScreen(new Rect(0, 0, reorder.getWidth(), reorder.getHeight()), true);
        tap(details, reorder);
        TestApp.waitUntil(() -> "Reorder Item 5003".equals(message(chat, 0)));

        // Reordering the whole job switches to tab 3, the chat, and posts the job's id.
        details.findViewById(R.id.btnReorder).performClick();
        assertEquals(3, main.getCurrentTab());
        assertEquals("Reorder Job 1002", message(chat, 0));
    }

    @Test
    public void aDateDividerMarksEachNewDayAndFileSizesRead() {
        // A local time one minute before midnight sets up the day boundary.
        Calendar lateEvening = Calendar.getInstance();
        lateEvening.set(2024, Calendar.MAY, 20, 23, 59);
        long time = lateEvening.getTimeInMillis();
        // 23 hours earlier is still the same calendar day, while two minutes later crosses
        // midnight. So hasSameDate compares calendar days, not a 24-hour span.
        assertTrue(DateUtils.INSTANCE.hasSameDate(time - 23 * 3600_000L, time));
        assertFalse(DateUtils.INSTANCE.hasSameDate(time, time + 120_000L));
        // Sizes below 1024 stay in bytes with digit grouping, 1536 becomes 1.5 KB, and 1048576 is
        // exactly 1 MB with no trailing zero.
        assertEquals("0 B 1,023 B 1.5 KB 1 MB", FileUtils.INSTANCE.toReadableFileSize(0) + " " + FileUtils.INSTANCE.toReadableFileSize(1023)
                + " " + FileUtils.INSTANCE.toReadableFileSize(1536) + " " + FileUtils.INSTANCE.toReadableFileSize(1048576));
    }
}
