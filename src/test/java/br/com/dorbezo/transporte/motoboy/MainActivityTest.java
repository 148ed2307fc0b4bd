/*
 * MainActivity against the stand-in courier server: sign-in, availability with its location fix.
 */
package br.com.dorbezo.transporte.motoboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives MainActivity under Robolectric against the CourierServer that AppTest starts for each
 * test, finding views by their text or hint. One test takes the sign-in form through its
 * empty-field message, the server's rejection and a successful sign-in. The other grants location,
 * seeds last-known fixes for three providers before starting, and checks which fix reaches the
 * server and that the toggle follows the server's state both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    @Test public void signInShowsTheFormsOrTheServersMessageThenTheCourier() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Entrar");
        // Empty fields stop the sign-in before any request is made.
        assertNotNull(find(activity, "Informe o telefone e a senha."));
        type(activity, "Telefone", "11987650001");
        type(activity, "Senha", "errada");
        click(activity, "Entrar");
        // The server's error text reaches the screen through Api.Failure and background's message.
        until(() -> find(activity, "Telefone ou senha incorretos.") != null);
        type(activity, "Senha", "moto2026");
        click(activity, "Entrar");
        until(() -> find(activity, "Você está indisponível.") != null);
        // A new Api reads the account that sign-in stored in the shared session preferences.
        assertEquals(ACCOUNT, new Api(activity).scheduleAccount());
    }

    @Test public void goingAvailableSendsTheBestValidFixAndTheToggleFollowsTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Moves the clock forward so that now minus each fix's age is still a positive elapsed
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // gps is 9 s newer than the more accurate network fix, so it wins; passive is too inaccurate.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -23.55, 30, 3));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -23.60, 10, 12));
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, -23.70, 500, 1));
        // The fixes are already seeded; bestFix reads them when the toggle is clicked.
        MainActivity activity = signedIn();
        click(activity, "Ficar disponível");
        until(() -> find(activity, "Você está disponível para chamados.") != null);
        JSONObject courier = server.courier(ACCOUNT);
        assertEquals(true, courier.getBoolean("available"));
        // -23.55 is the gps fix's latitude, so gps was the one sent.
        assertEquals(-23.55, courier.getJSONObject("location").getDouble("latitude"), 1e-9);
        // Going unavailable sends no fix, and the server's false answer turns the text back.
        click(activity, "Ficar indisponível");
        until(() -> find(activity, "Você está indisponível.") != null);
        assertFalse(server.courier(ACCOUNT).getBoolean("available"));
    }

    private static Location fix(String provider, double latitude, float accuracy, int ageSeconds) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-46.63);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The fix's age is measured on the elapsed clock that bestFix compares against; the wall
        // time is set to now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - Duration.ofSeconds(ageSeconds).toNanos());
        return location;
    }
}
