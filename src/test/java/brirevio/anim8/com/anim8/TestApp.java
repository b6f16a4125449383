package brirevio.anim8.com.anim8;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import brirevio.anim8.com.anim8.apiservices.ServiceGenerator;
import brirevio.anim8.com.anim8.utils.SharedPref;
import okhttp3.OkHttpClient;
import org.robolectric.Robolectric;
import okhttp3.Request;
import standin.ApiServer;

/** What the app's tests share: the API stand-in, a saved session, and waiting for the app. */
public final class TestApp {
    /** Phones and clients of stubs/server/api-data.json. */
    public static final String PHONE = "0771234567", OTHER_PHONE = "0719876543";
    public static final String CLIENT = "11", CLIENT_WITHOUT_HISTORY = "12";

    /** Starts the API stand-in on a free port and points the app at it. */
    public static ApiServer startApi() throws Exception {
        ApiServer api = ApiServer.start(0, "stubs/server/api-data.json");
        ServiceGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:" + api.port() + "/");
        return api;
    }

    /**
     * Saves the session that signing in and picking a client leave behind, asking the API stand-in
     * for the user and the client as the app does.
     */
    public static void signIn(ApiServer api, String phone, String clientId) throws Exception {
        get(api, "validate/" + phone + "/", null, null);
        String user = get(api, "validate/" + phone + "/" + api.lastCode(phone), null, null);
        SharedPref pref = SharedPref.INSTANCE;
        pref.saveString(pref.getUSER_DETAILS(), user);
        pref.saveString(pref.getAUTH_TOKEN(), new org.json.JSONObject(user).getString("api_token"));
        pref.saveString(pref.getPHONE_NUM(), phone);
        pref.saveBoolean(pref.getIS_LOGIN(), true);
        if (clientId == null) return;
        org.json.JSONArray clients = new org.json.JSONArray(get(api, "clients", pref.getString(pref.getAUTH_TOKEN(), ""), null));
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("id").equals(clientId)) {
                pref.saveString(pref.getSELECTED_CLIENT(), clients.getJSONObject(i).toString());
            }
        }
        pref.saveString(pref.getSELECTED_CLIENT_ID(), clientId);
        pref.saveString(pref.getCLIENT_COUNT(), String.valueOf(clients.length()));
    }

    /** A raw call to the API stand-in, for what a test sets up or checks beside the app. */
    public static String get(ApiServer api, String path, String token, String clientId) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + api.port() + "/" + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (clientId != null) request.header("Anim8-Client-ID", clientId);
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    public static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's background calls come back. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("the app did not get there in 10 s");
    }
}
