/*
 * Drives the player activity under Robolectric against a simulated dongle that Dongle.player sets
 * up with one broadcast at 474000 kHz and 8000 kHz bandwidth. The helpers open the channel list
 * from the player's channels button, read its rows from the adapter and tap a row's favourite
 * star, draining the main looper each time so the list reflects the change. The tests share static
 * player state (MainActivity.isRadio, m_channels, m_current_channel, info and
 * Util.mProgressDialog). Each test therefore builds a fresh player, and waits on that state with
 * Dongle.until rather than with fixed delays.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * Mode, frequency in kHz and bandwidth in kHz, in the same order as the int[] that
     * ReceiverTest.tune builds for Dongle.player.
     */
    static final int[] SCAN = {1, 474000, 8000};
    /**
     * Read again before every test, because Robolectric gives each test its own application
     * instance.
     */
    static Application app;

    @Before
    public void reset() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
    }

    private static MainActivity player() throws Exception
    {
        // Four channels on one frequency. Gamma FM is the one shown when MainActivity.isRadio is
        // set, and Delta lists two languages, fra and eng.
        return Dongle.player(SCAN, "tuner atbm78x", "channel 1 474000 85 101 0 0 720 576 eng Alpha",
                "channel 1 474000 85 102 0 0 720 576 eng Beta", "channel 1 474000 85 103 1 0 0 0 eng Gamma FM",
                "channel 1 474000 85 104 0 0 720 576 fra,eng Delta").get();
    }

    private static ListView list(MainActivity player)
    {
        // The click only records the started Intent, so the list screen is built from that Intent
        // here.
        player.bn_channels.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
        // Lets work posted by the new screen run before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return channels.findViewById(R.id.channellist);
    }

    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the child views, so the count covers every item rather than only
        // the laid-out rows.
        for (int i = 0; i < list.getAdapter().getCount(); i ++)
            names.add(((Channel) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static void star(ListView list, int row)
    {
        // getChildAt indexes the laid-out rows, so the row must be on screen. Each tap toggles the
        // favourite mark, as the second tap on row 0 later shows.
        list.getChildAt(row).findViewById(R.id.btnFavorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelListTunesTheTappedChannelAndKeepsStarredOnesAsFavourites() throws Exception
    {
        MainActivity player = player();
        // isRadio is read when the list opens, so setting it before each list() call picks the
        // radio or the TV channels.
        MainActivity.isRadio = true;
        assertEquals(List.of("Gamma FM"), names(list(player)));
        MainActivity.isRadio = false;
        ListView list = list(player);
        assertEquals(List.of("Alpha", "Beta", "Delta"), names(list));
        // In the TV list rows 0 and 2 are Alpha and Delta, so these two become favourites and Beta
        // does not.
        star(list, 0);
        star(list, 2);
        // Row 2 of the TV list is Delta, but it is index 3 in m_channels because Gamma FM sits at
        // index 2. The wait ends when info points at Delta and the tuning progress dialog is gone.
        shadowOf(list).performItemClick(2);
        Dongle.until(() -> MainActivity.info == MainActivity.m_channels.get(3) && Util.mProgressDialog == null, 10000);
        assertEquals(3, MainActivity.m_current_channel);
        assertEquals(2, Native.audio_language(-1, false));

        list = list(player);
        // The favourite toggle filters the open list in place, so the same ListView is read again
        // after idling.
        list.getRootView().findViewById(R.id.favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Alpha", "Delta"), names(list));
        // Unstarring Alpha drops it from the filtered list and stores false under isMark0 in the
        // "tv" preferences; 0 is Alpha's index.
        star(list, 0);
        assertEquals(List.of("Delta"), names(list));
        assertFalse(app.getSharedPreferences("tv", 0).getBoolean("isMark0", true));
    }

    @Test
    public void floatWindowGoesOnWithThePlayingChannelAndDoubleTapReturnsToThePlayer() throws Exception
    {
        // With overlay permission off, the float button first asks for it through an activity
        // started for result. Cancelling that must neither start the service nor close the player.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity player = player();
        player.bn_floatwindow.performClick();
        Intent ask = shadowOf(player).getNextStartedActivityForResult().intent;
        shadowOf(player).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(player.isFinishing());
        // Once overlay is allowed, the same click starts FloatService with the playing channel's
        // sid (101 for Alpha) and finishes the player.
        ShadowSettings.setCanDrawOverlays(true);
        player.bn_floatwindow.performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatService.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("sid", 0));
        assertTrue(player.isFinishing());

        // The device is closed before the service is built, so the asserts that follow see only
        // what the service's own start does.
        Native.close_device();
        FloatService service = Robolectric.buildService(FloatService.class, intent).create().startCommand(0, 1).get();
        assertEquals(1, Native.audio_language(-1, false));
        assertNotNull(FloatService.toucherLayout.getParent());
        // A ringing phone-state broadcast, then one second of looper time for whatever the service
        // posts in response.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Baseline toast count, used to show that the drag raises no toast.
        int toasts = ShadowToast.shownToastCount();
        // A one-finger drag: the window follows the finger, which stays on the same point of it.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}})
        {
            // Each event is obtained at point (x, x) and then offset by 10 - x, so its local point
            // stays at (10, 10) while the raw point moves from 10 to 200. The finger therefore
            // stays on the same spot of the view.
            MotionEvent event = MotionEvent.obtain(0, 0, touch[0], touch[1], touch[1], 0);
            event.offsetLocation(10 - touch[1], 10 - touch[1]);
            service.eglSurfaceView.dispatchTouchEvent(event);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The window moved by the raw travel: 200 - 10 = 190.
        assertEquals(190, service.params.x);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The first tap only toasts the double_click hint. The second tap, counted as a double
        // tap, starts MainActivity and stops the service.
        service.eglSurfaceView.performClick();
        assertEquals(app.getString(R.string.double_click), ShadowToast.getTextOfLatestToast());
        service.eglSurfaceView.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void decoderOfferForA1080LineChannelSwitchesToHardwareAndRetunes() throws Exception
    {
        // A 1920x1080 channel makes the player offer the hardware decoder once it tunes.
        Dongle.player(SCAN, "tuner atbm78x", "channel 1 474000 85 101 0 0 1920 1080 eng Alpha HD");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.switch_decoder_msg), shadowOf(offer).getMessage().toString());
        // Accepting sets the hardware decoder and retunes under a switching_decoder progress
        // dialog.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Native.set_hw_decoder(-1));
        ProgressDialog retune = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.switching_decoder), shadowOf(retune).getMessage().toString());
        Dongle.until(() -> Util.mProgressDialog == null, 10000);
        // The latest dialog is still the retune dialog, so no further dialog appeared after the
        // retune.
        assertEquals(retune, ShadowDialog.getLatestDialog());
    }
}
