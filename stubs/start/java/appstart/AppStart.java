/*
 * The start: the host's part (Android's, played here by Robolectric), not the app. It starts the
 * game backend stand-in, then the app from its manifest's launcher activity; it starts each
 * activity the app starts, runs the main looper and the background tasks, saves a PNG of each
 * screen shown (as it last looked) under target/screens and prints which activity shows.
 * Run by the README's start command: mvn -B -q test -Dtest=AppStart
 */
package appstart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import gamebackend.GameBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** How long, in the app's time, a screen is watched for the next one. */
    private static final int WATCH_SECONDS = 30;

    @Test
    public void start() throws Exception {
        GameBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int shown = 1; intent != null; shown++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Showing: " + type.getName());
            intent = null;
            for (int second = 0; second < WATCH_SECONDS && intent == null; second++) {
                Thread.sleep(200); // background tasks run on their own threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                save(activity.getWindow().getDecorView(),
                        new File(screens, shown + "-" + type.getSimpleName() + ".png"));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("No further screen in " + WATCH_SECONDS + " s");
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
