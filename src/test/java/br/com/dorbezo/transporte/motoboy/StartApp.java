/*
 * The README's start: MainActivity under Robolectric, the app's host here, against the stand-in
 * courier server on a free loopback port. Prints the texts on the first screen and writes the
 * screen to target/start.png. The test command does not run it; `mvn -B test -Dtest=StartApp` does.
 */
package br.com.dorbezo.transporte.motoboy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp extends AppTest {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        until(() -> true);
        System.out.println("Servidor (stubs/): " + server.origin());
        for (TextView view : views(activity, TextView.class)) {
            CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (view.isShown() && text != null) System.out.println("| " + text);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Tela: target/start.png");
    }
}
