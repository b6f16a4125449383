/*
 * Drives MainViewModel against a local API server started before each test and records every state
 * the view model posts. A sign-in precedes each test so that requests carry a token. One test
 * follows the dashboard request and the unpaid list it triggers. The other checks that the
 * server's error text reaches the view model's message.
 */
package brirevio.anim8.com.anim8;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brirevio.anim8.com.anim8.apiservices.model.ModelJobData;
import brirevio.anim8.com.anim8.ui.viewmodel.MainViewModel;
import brirevio.anim8.com.anim8.ui.viewmodel.state.Status;
import brirevio.anim8.com.anim8.utils.SharedPref;
import standin.ApiServer;

/** The app's server API: view models through the real Retrofit client against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ApiServer api;
    /**
     * Filled by the observer in viewModel(), in arrival order. Tests compare the whole list, so it
     * must hold only the states of the request under test.
     */
    private final List<Status> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        api = TestApp.startApi();
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** A view model whose states are recorded; like MainActivity, the dashboard chains the unpaid list. */
    private MainViewModel viewModel() throws Exception {
        MainViewModel viewModel = new MainViewModel();
        // observeForever needs no lifecycle owner, so states arrive without an activity. The first
        // test waits for SUB_SUCCESS4, which comes only after the getUnPaid call chained here.
        viewModel.getState().observeForever(state -> {
            states.add(state.getStatus());
            if (state.getStatus() == Status.SUB_SUCCESS1) viewModel.getUnPaid();
        });
        return viewModel;
    }

    @Test
    public void dashboardThenUnpaidJobs() throws Exception {
        MainViewModel viewModel = viewModel();
        viewModel.getDashboardData();
        // The requests complete asynchronously, so the test waits for the last expected state
        // before asserting the whole sequence.
        TestApp.waitUntil(() -> states.contains(Status.SUB_SUCCESS4));

        assertEquals(List.of(Status.LOADING, Status.SUB_SUCCESS1, Status.SUB_SUCCESS4), states);
        assertEquals(22600.0, viewModel.getDashData().getValue().getBalance_due(), 0.001);
        assertEquals(6, (int) viewModel.getDashData().getValue().getTotal_jobs());
        assertEquals(3, (int) viewModel.getDashData().getValue().getIn_progress());
        List<String> unpaid = new ArrayList<>();
        for (ModelJobData job : viewModel.getUnpaid().getValue()) unpaid.add(job.getId() + " " + job.getBalance());
        assertEquals(List.of("1006 6900.00", "1005 8800.00", "1003 6900.00"), unpaid);
    }

    @Test
    public void theServersErrorReachesTheMessage() throws Exception {
        // An unknown token makes the server refuse the request. The assertion checks that the
        // server's own text lands in getMessage.
        SharedPref.INSTANCE.saveString(SharedPref.INSTANCE.getAUTH_TOKEN(), "tok-expired");
        MainViewModel viewModel = viewModel();
        viewModel.getDashboardData();
        TestApp.waitUntil(() -> states.contains(Status.RESPONSE_ERROR));
        assertEquals("Unauthenticated", viewModel.getMessage().getValue());

        // Signing in again with client 99 gives a valid token for a client the server does not
        // know, so this error comes from the client check.
        TestApp.signIn(api, TestApp.PHONE, "99");
        // Cleared so the last assertion sees only the second request: LOADING, then the error,
        // with no success state between them.
        states.clear();
        viewModel.getDashboardData();
        TestApp.waitUntil(() -> states.contains(Status.RESPONSE_ERROR));
        assertEquals("Unknown client 99", viewModel.getMessage().getValue());
        assertEquals(List.of(Status.LOADING, Status.RESPONSE_ERROR), states);
    }
}
