package kg.tezal.courier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts MainActivity as Android would, against the server already running
 * at the saved address (default http://localhost:8080), and the texts of the first screen are
 * printed. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(AppTest.texts(a.getWindow().getDecorView()));
    }
}
