/*
 * Pays for a pending job from end to end. MainActivity's payment dialog starts
 * PayementWebViewActivity for a result, and the PostingWebView shadow captures the form that
 * screen posts. The test then sends that form to a PaymentGatewayServer itself. The gateway's
 * redirect goes to the page's WebViewClient, which finishes the payment screen, and the screen's
 * result is handed back to MainActivity by hand. The ApiServer is then queried for the recorded
 * transaction and the unpaid jobs. A second test builds the payment screen alone: gateway pages
 * stay in the WebView, and back cancels with no result intent.
 */
package brirevio.anim8.com.anim8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import brirevio.anim8.com.anim8.ui.activity.MainActivity;
import brirevio.anim8.com.anim8.ui.activity.PayementWebViewActivity;
import brirevio.anim8.com.anim8.utils.SharedPref;
import standin.ApiServer;
import standin.PaymentGatewayServer;

/**
 * Paying for a pending job. Robolectric's WebView loads nothing and ShadowWebView keeps no record
 * of postUrl, so PostingWebView keeps the post and the test plays the browser with the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.PostingWebView.class)
public class PaymentTest {
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url;
        byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }
    }

    private ApiServer api;

    @After
    public void stopApi() {
        if (api != null) api.stop();
    }

    @Test
    public void aDeclinedPaymentIsRecordedAndTheJobStaysUnpaid() throws Exception {
        api = TestApp.startApi();
        TestApp.signIn(api, TestApp.PHONE, TestApp.CLIENT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Four tabs in the tab layout mark the main screen as set up.
        TestApp.waitUntil(() -> tabs.getTabCount() == 4);
        tabs.getTabAt(1).select();
        RecyclerView jobs = main.findViewById(R.id.rvRecyclerview);
        // Child views are awaited too, since getChildAt(0) needs a laid-out row, not just items in
        // the adapter.
        TestApp.waitUntil(() -> jobs.getAdapter().getItemCount() == 3 && jobs.getChildCount() > 0);
        // The newest job in progress, 1006, owes 6900.00: 20 posters at 300 and 15% VAT.
        jobs.getChildAt(0).findViewById(R.id.rlPayForTheJob).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Proceed starts disabled, and ticking the checkbox is what enables it.
        assertFalse(dialog.findViewById(R.id.btnProceed).isEnabled());
        dialog.findViewById(R.id.checkBox).performClick();
        dialog.findViewById(R.id.btnProceed).performClick();
        // Proceed starts the payment screen for a result, and its intent carries the charge to
        // that activity.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        // Built from that intent, the payment screen posts its form during setup, and the shadow
        // records it.
        Activity payment = Robolectric.buildActivity(PayementWebViewActivity.class, started.intent).setup().get();
        WebView page = payment.findViewById(R.id.webView);
        PostingWebView browser = Shadow.extract(page);
        // The post goes to the gateway address given in the string resource.
        assertEquals(payment.getString(R.string.payment_gateway_url), browser.url);
        // The gateway listens where the setting says, or on a free port if another holds that one.
        URI url = URI.create(browser.url);
        PaymentGatewayServer gateway;
        try {
            gateway = PaymentGatewayServer.start(url.getPort());
        } catch (BindException portInUse) {
            gateway = PaymentGatewayServer.start(0);
        }
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.port() + url.getPath()).openConnection();
        // Redirects are not followed, so the gateway's 302 and its Location header can be read
        // rather than chased.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(browser.data);
        assertEquals(302, post.getResponseCode());
        String answer = post.getHeaderField("Location");
        // The gateway is stopped before the redirect is used, since only its Location value is
        // needed.
        gateway.stop();
        // Passing the redirect in as the next page load lets the client see the gateway's answer;
        // a return of true means the client took the URL itself.
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(page, answer));
        assertTrue(payment.isFinishing());
        // The two activities were built separately, so the payment screen's result code and intent
        // are delivered to MainActivity here.
        shadowOf(main).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // MainActivity's isOnResumeCall turning true is taken as the point where its result
        // handling is done.
        TestApp.waitUntil(main::isOnResumeCall);

        String token = SharedPref.INSTANCE.getString(SharedPref.INSTANCE.getAUTH_TOKEN(), "");
        // The first entry in the transactions list must be this declined payment for job 1006,
        // fetched with the user's token.
        JSONObject sent = new JSONObject(TestApp.get(api, "transactions", token, TestApp.CLIENT)).getJSONArray("data").getJSONObject(0);
        assertEquals("1006", sent.getString("job_id"));
        assertEquals(TestApp.CLIENT, sent.getString("client_id"));
        assertEquals("1", sent.getString("contact_id"));
        assertEquals("declined", sent.getString("status"));
        assertEquals("6900.00", sent.getString("amount"));
        // A declined payment leaves job 1006 in the unpaid list.
        assertTrue(TestApp.get(api, "jobs/unpaid", token, TestApp.CLIENT).contains("\"id\":\"1006\""));
    }

    @Test
    public void thePaymentScreenStaysOnTheGatewaysPagesAndBackClosesItWithoutAResult() {
        // The payment screen is built directly with charge extras, so this test needs no server.
        Intent charge = new Intent(RuntimeEnvironment.getApplication(), PayementWebViewActivity.class).putExtra("mChargeTotal",
                "6900.00").putExtra("mOrderId", "1006").putExtra("mInvoiceNumber", "1006").putExtra("mItemList", "Posters A2 20");
        Activity payment = Robolectric.buildActivity(PayementWebViewActivity.class, charge).setup().get();
        WebView page = payment.findViewById(R.id.webView);
        // A gateway page URL returns false, so the WebView loads it itself and the screen stays
        // open.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8090/pay/card"));
        assertFalse(payment.isFinishing());
        // Back cancels: the result code is RESULT_CANCELED and no result intent is set.
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertNull(shadowOf(payment).getResultIntent());
    }
}
