/*
 * Shared by the tests: the stand-in courier server on a free loopback port for each test, the
 * app pointed at it, and a wait that runs what the worker threads post to the main looper.
 */
package br.com.dorbezo.transporte.motoboy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

abstract class AppTest {
    static final String ACCOUNT = "c-101";
    CourierServer server;

    @Before public void startServer() throws Exception {
        server = new CourierServer(0, false);
        System.setProperty("transporte.origin", server.origin());
    }

    @After public void stopServer() {
        server.stop();
        System.clearProperty("transporte.origin");
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("waited 10 s", condition.getAsBoolean());
    }

    /** MainActivity started and signed in as a courier of the stand-in's data. */
    static MainActivity signedIn() throws Exception {
        new Api(org.robolectric.RuntimeEnvironment.getApplication()).signIn("11987650001", "moto2026");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> find(activity, "Carregando…") == null);
        return activity;
    }

    /** The shown view whose text is the given one, or null. */
    static TextView find(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** The activity's views of the type, in layout order. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> open = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!open.isEmpty()) {
            View view = open.remove(0);
            if (type.isInstance(view)) found.add(type.cast(view));
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
                open.add(i, ((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    static void type(Activity activity, String hint, String text) {
        for (TextView view : views(activity, TextView.class)) {
            if (hint.contentEquals(String.valueOf(view.getHint()))) view.setText(text);
        }
    }

    static void click(Activity activity, String text) throws InterruptedException {
        Button button = null;
        for (Button view : views(activity, Button.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) button = view;
        }
        assertTrue(text, button != null);
        button.performClick();
        until(() -> true);
    }
}
