package kg.tezal.courier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kg.tezal.core.Api;
import kg.tezal.core.Loc;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh stubs/server.py on a free port, the courier standing near store s1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Process server;
    String url;
    Api api;
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before public void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new ProcessBuilder("python3", "stubs/server.py", "" + port).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://localhost:" + port;
        app = RuntimeEnvironment.getApplication();
        api = new Api(app);
        api.put("server", url);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(42.877); l.setLongitude(74.600); l.setAccuracy(12.6f); l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    @After public void stopServer() {
        close();
        server.destroy();
    }

    /** Ends the shown activity, so that its loops stop before another one starts. */
    void close() { if (controller != null) controller.pause().stop().destroy(); }

    MainActivity launch() { close(); controller = Robolectric.buildActivity(MainActivity.class).setup(); return a = controller.get(); }

    /** Signs the seeded courier in through the login screen and waits for the nearby orders. */
    void signIn() {
        launch();
        click("Уже зарегистрирован");
        fill("+996 700 123 456", "+996 700 111 222");
        fill("14 цифр", "21234567890123");
        click("Войти");
        until(() -> screen().contains(Loc.hasPermission(a) ? "км до магазина" : "Отправьте локацию"));
    }

    /** Runs the main looper until the condition holds, while the server answers on other threads. */
    static void until(BooleanSupplier c) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", c.getAsBoolean());
    }

    String screen() { return texts(a.getWindow().getDecorView()); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The texts of the screen, an empty field as its hint in brackets. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        for (View x : views(v)) if (x instanceof TextView) {
            TextView t = (TextView) x;
            sb.append(t instanceof EditText && t.getText().length() == 0 ? "[" + t.getHint() + "]" : t.getText()).append('\n');
        }
        return sb.toString();
    }

    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The view showing the text, an exact text first, then one containing it or its hint. */
    View find(String text) {
        for (View x : views(a.getWindow().getDecorView()))
            if (x instanceof TextView && ((TextView) x).getText().toString().equals(text)) return x;
        for (View x : views(a.getWindow().getDecorView()))
            if (x instanceof TextView && (((TextView) x).getText().toString().contains(text) || ("" + ((TextView) x).getHint()).contains(text))) return x;
        throw new AssertionError("no view with " + text + " in\n" + screen());
    }

    void click(String text) { find(text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    void fill(String hint, String value) { ((EditText) find(hint)).setText(value); }

    /** Calls the server as another side of the trade would. */
    JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { c.setDoOutput(true); try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); } }
        return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8"));
    }
}
