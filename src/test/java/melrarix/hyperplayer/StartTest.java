/*
 * Checks a start with no dongle. The splash starts the player after a delay between 2.9 and 3.1 s,
 * and the player, once it has window focus, shows the reminder window with no_dongle text.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void splashOpensPlayerWhichRemindsThatNoDongleIsPlugged() throws Exception
    {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // At 2900 ms nothing is started yet, and 200 ms more starts the player, which brackets the
        // splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class, next).setup();
        player.windowFocusChanged(true);
        // Real time for work off the main thread, then idle to run what it posted to the main
        // looper.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        TextView reminder = player.get().tvReminder;
        assertEquals(player.get().getString(R.string.no_dongle), reminder.getText().toString());
        assertTrue(player.get().remindWindow.isShowing());
    }
}
