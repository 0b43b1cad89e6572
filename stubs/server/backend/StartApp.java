/*
 * TestSupport.backend() runs first so both screens reach the test backend; save draws each decor
 * view to a bitmap and writes it as PNG under stub.out, or target by default.
 */
package backend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import it.nbf.myretail.LoginActivity;
import it.nbf.myretail.TestSupport;

/**
 * Starts the app under Robolectric against the backend stand-in: opens the launcher activity
 * (LoginActivity) and saves a picture of it, then logs in with the stand-in operator and saves a
 * picture of the first menu section (start-login.png, start-section.png in the build directory).
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        save(Robolectric.buildActivity(LoginActivity.class).setup().get(), "start-login.png");
        save(TestSupport.startApp(), "start-section.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("stub.out", "target"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
