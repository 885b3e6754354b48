/*
 * Runs the app from its splash with a plugged dongle and prints which screen it reaches; it
 * asserts nothing. It follows up to five started activities, building each from the Intent the
 * previous one started and giving each a second of looper time. Then it draws the last screen's
 * decor view into a bitmap saved as a PNG. The broadcast is read as UTF-8 from stubs/air.txt, so
 * that file must exist relative to the working directory.
 */
package melrarix.hyperplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app the way Android does, from its launcher, with a simulated USB dongle and
 * stubs/air.txt as the broadcast; prints the screen reached and saves it as target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Dongle.plug(true);
        Dongle.air(new String(Files.readAllBytes(Paths.get("stubs/air.txt")), "UTF-8"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of looper time to get past the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Activity screen = null;
        // At most five hops. A null Intent ends the chain, and an Intent without a component, such
        // as an implicit action, is skipped.
        for (int i = 0; i < 5; i ++)
        {
            android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null)
                break;
            if (next.getComponent() == null)
                continue;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            screen = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        // screen stays null if nothing was started, and this line then throws.
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        // The decor view may not be laid out, so each side is at least 1 pixel, since createBitmap
        // rejects 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
