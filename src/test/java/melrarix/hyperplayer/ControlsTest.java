/*
 * Robolectric tests of the player's controls: channel swipes, the radio screen, the About dialog
 * and auto-hide timer, the exit on back, the record folder dialog, the battery notice and the USB
 * detach toast. Each test builds a player through Dongle.player. Here the broadcast holds two TV
 * channels on 474000 kHz and two radio channels on 490000 kHz. swipe and tuned drive a gesture,
 * then run the main looper until the tune settles.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    private static ActivityController<MainActivity> player(int... scans) throws Exception
    {
        return Dongle.player(scans, "tuner atbm78x",
                "channel 1 474000 85 101 0 0 720 576 eng Alpha",
                "channel 1 474000 85 102 0 0 720 576 eng Beta",
                "channel 1 490000 85 201 1 0 0 0 eng Radio One",
                "channel 1 490000 85 202 1 0 0 0 eng Radio Two");
    }

    /**
     * Two scan triples, one per frequency, so the saved list holds Alpha and Beta at indices 0 and
     * 1 and the radio channels at 2 and 3.
     */
    private static final int[] BOTH = {1, 474000, 8000, 1, 490000, 8000};

    /**
     * Swipes from x a to x b, then expects the channel at index tuned or, for index -1, the toast.
     */
    private static void swipe(Consumer<MotionEvent> target, float a, float b, int index, int toast) throws Exception
    {
        // All four events share the down time t and lie on y 300. The two moves sit at thirds of
        // the way, so a swipe from 500 to 100 passes 366.7 and 233.3.
        long t = SystemClock.uptimeMillis();
        target.accept(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a, 300, 0));
        target.accept(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (2 * a + b) / 3, 300, 0));
        target.accept(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (a + 2 * b) / 3, 300, 0));
        target.accept(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, b, 300, 0));
        // Callers pass 0 as the toast when a tune is expected, since it is then never read.
        if (index < 0)
            assertEquals(MainActivity.This.getString(toast), ShadowToast.getTextOfLatestToast());
        else
        {
            assertEquals(index, MainActivity.m_current_channel);
            tuned(index);
        }
    }

    private static void tuned(int index) throws Exception
    {
        // Waits until info is the very object stored for that channel and the progress dialog is
        // gone. This means the tune has finished, not just started.
        Dongle.until(() -> MainActivity.info == MainActivity.m_channels.get(index) && Util.mProgressDialog == null, 10000);
    }

    private static void idleFor(long ms)
    {
        // Advances the paused main looper's clock and runs every task due within ms, so the
        // auto-hide delay is tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void flingStepsThroughTheTvChannelsAndToastsAtEitherEnd() throws Exception
    {
        MainActivity a = player(BOTH).get();
        // Channel 0 is first, so a right-to-left swipe toasts. Left-to-right steps to 1, and
        // another stops there with the last-channel toast even though the list holds four entries,
        // because TV stepping leaves out the radio channels.
        swipe(a::onTouchEvent, 500, 100, -1, R.string.first_channel);
        swipe(a::onTouchEvent, 100, 500, 1, 0);
        swipe(a::onTouchEvent, 100, 500, -1, R.string.last_channel);
        swipe(a::onTouchEvent, 500, 100, 0, 0);
    }

    @Test
    public void radioButtonPlaysTheRadioChannelsOnTheRadioScreenAndGoesBackToTv() throws Exception
    {
        // Only Alpha is found here, so the radio button toasts and the player stays in TV mode.
        // This player is torn down before the next one is built.
        ActivityController<MainActivity> tvOnly = player(1, 474000, 8000);
        tvOnly.get().bn_radio.performClick();
        assertEquals(tvOnly.get().getString(R.string.no_audio_channel), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isRadio);
        tvOnly.pause().stop().destroy();

        MainActivity a = player(BOTH).get();
        a.bn_radio.performClick();
        // The radio button tunes the first radio channel, index 2. The swipes below then step only
        // between 2 and 3.
        tuned(2);
        assertTrue(a.radioWindow.isShowing());
        swipe(a.img_radio::dispatchTouchEvent, 500, 100, -1, R.string.first_channel);
        swipe(a.img_radio::dispatchTouchEvent, 100, 500, 3, 0);
        swipe(a.img_radio::dispatchTouchEvent, 100, 500, -1, R.string.last_channel);
        a.bn_radio.performClick();
        // A second press goes back to TV channel 0 and closes the radio window.
        tuned(0);
        assertFalse(a.radioWindow.isShowing());
        assertFalse(MainActivity.isRadio);
    }

    @Test
    public void aboutShowsTheVersionControlsHideAfterEightSecondsBackTwiceLeaves() throws Exception
    {
        MainActivity a = player(1, 474000, 8000).get();
        a.bn_setting.performClick();
        a.tvAbout.performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2.77 (77)", shadowOf(about).getMessage().toString());
        about.dismiss();
        // 100 ms before the timer the controls still show; 100 ms after it they are hidden, along
        // with the top window.
        idleFor(MainActivity.AUTO_HIDE_TIMER - 100);
        assertTrue(a.controler.isShowing() && a.menu.isShowing());
        idleFor(200);
        assertFalse(a.controler.isShowing() || a.menu.isShowing() || a.topWindow.isShowing());
        long t = SystemClock.uptimeMillis();
        // A tap, down and up 50 ms apart at one point, brings back the controller and the top
        // window once the looper runs.
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        idleFor(500);
        assertTrue(a.controler.isShowing() && a.topWindow.isShowing());

        // The first press only warns; no looper time passes before the second, which finishes the
        // activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.please_again_to_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordPathDialogKeepsTheFolderTheNextRecordingGoesTo() throws Exception
    {
        // The folder is made before the dialog opens, so it is among the entries the dialog lists.
        File folder = new File(MainActivity.SDCard, "Films");
        folder.mkdirs();
        MainActivity a = player(1, 474000, 8000).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.bn_setting.performClick();
        a.tvRecordPath.performClick();
        assertTrue(a.dialogRecordPath.isShowing());
        a.lv_record.performItemClick(null, a.fileList.indexOf(folder), 0);
        // The row click shows the path with a trailing slash, while the saved preference keeps it
        // without one.
        assertEquals(folder.getPath() + "/", a.tv_recordpath.getText().toString());
        a.btn_recordOK.performClick();
        assertFalse(a.dialogRecordPath.isShowing());
        assertEquals(folder.getPath(), a.getSharedPreferences("path", 0).getString("path", null));

        a.bn_record.performClick();
        // The recording is expected under this name in the chosen folder. The test waits up to 5 s
        // for bytes, then stops recording with a second click.
        File ts = new File(folder, "Alpha1000.ts");
        Dongle.until(() -> ts.length() > 0, 5000);
        a.bn_record.performClick();
    }

    @Test
    public void lowBatteryNoticeShowsOnceAndADetachedDongleToasts() throws Exception
    {
        ActivityController<MainActivity> player = player(1, 474000, 8000);
        MainActivity a = player.get();
        Context app = RuntimeEnvironment.getApplication();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30));
        shadowOf(Looper.getMainLooper()).idle();
        // A level of 30 leaves the last dialog from setup as the latest, so no notice is raised;
        // 29 raises one.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 29);
        app.sendBroadcast(low);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.battery_low_please_charge), shadowOf(notice).getMessage().toString());
        notice.dismiss();
        player.pause().resume();
        app.sendBroadcast(low);
        shadowOf(Looper.getMainLooper()).idle();
        // After pause and resume the same low level raises no second notice, so it shows once, not
        // once per resume.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The detach broadcast carries the device that Dongle.player plugged in, taken from the
        // USB manager's device list.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usb.getDeviceList().values().iterator().next()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.no_usb), ShadowToast.getTextOfLatestToast());
    }
}
