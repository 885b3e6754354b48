/*
 * Checks each supported demodulator chip through the player. Dongle.player simulates a dongle that
 * announces the chip and one channel, and tune asserts which MyReceiver subclass the app chose,
 * its lock state and the signal panel. Where the chip delivers a stream, record also checks the
 * file it writes. Further tests cover the antenna-power dialog, reopening after the device closes,
 * a broadcast with no signal and a dongle without USB permission.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest
{
    /**
     * The player tunes the one channel of a broadcast, at the given signal %, on the given chip;
     * the signal panel shows the receiver's statistics after the 1 s poll.
     */
    private MainActivity tune(String chip, Class<?> receiver, int mode, int freq, int bandw, int air, String signal) throws Exception
    {
        // Recording writes to external storage, so the permission is granted before the player
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Dongle.player(new int[] {mode, freq, bandw}, "tuner " + chip,
                "channel " + mode + " " + freq + " " + air + " 101 0 0 720 576 eng Alpha").get();
        // The tuner line decides the receiver class; MyReceiver.current is the receiver the player
        // opened.
        assertEquals(receiver, MyReceiver.current.getClass());
        assertEquals(1, MyReceiver.current.statistics(Native.STAT_SIGNAL_LOCKED));
        // The panel fills on the 1 s poll, so the wait keys on the frequency text, e.g.
        // "474000Khz".
        Dongle.until(() -> main.tvFrequency.getText().toString().equals(freq + "Khz"), 3000);
        // Strength text, quality text and both progress bars. For signal "80" this reads "80% 80%
        // 80 80".
        assertEquals(signal + "% " + signal + "% " + signal + " " + signal,
                main.tvStrength.getText() + " " + main.tvQuality.getText() + " " + main.progressBar1.getProgress() + " " + main.progressBar2.getProgress());
        return main;
    }

    /**
     * The record button records the receiver's TS chunks (the stand-in SDK's null packets).
     */
    private void record(MainActivity main) throws Exception
    {
        main.bn_record.performClick();
        // The file name is the channel name plus a counter, 1000 when the folder holds no earlier
        // recording (RecordTest shows 1001 after an existing 1000).
        File ts = new File(main.leseePath, "Alpha1000.ts");
        // 15040 bytes is 80 packets of 188 bytes, so the file holds at least one whole chunk
        // before recording stops.
        Dongle.until(() -> ts.length() >= 15040, 3000);
        main.bn_record.performClick();
        byte[] data = Files.readAllBytes(ts.toPath()), packet = new byte[188];
        // The expected packet is an MPEG-TS null packet: sync byte 0x47, PID 0x1FFF split over
        // bytes 1 and 2 (byte 2 keeps 0xFF), payload-only 0x10 in byte 3, and 0xFF fill.
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = 0x1F;
        packet[3] = 0x10;
        // Only whole chunks are written, and every 188-byte packet must match byte for byte.
        assertEquals(0, data.length % 15040);
        for (int i = 0; i < data.length; i += 188)
            assertArrayEquals(packet, Arrays.copyOfRange(data, i, i + 188));
    }

    @Test
    public void mn88553() throws Exception
    {
        // Here the air value is 80 but the expected reading is 85, so the panel shows what this
        // receiver reports, not the broadcast value.
        record(tune("mn88553", Mn88553Receiver.class, 6, 509143, 6000, 80, "85"));
    }

    @Test
    public void mn88436() throws Exception
    {
        record(tune("mn88436", Mn88436Receiver.class, 4, 539000, 6000, 80, "80"));
    }

    /**
     * Mxl691Receiver answers only the lock state: the panel reads 0 and recording is refused.
     * Closing it reboots the device; the app started again opens it anew and locks.
     */
    @Test
    public void mxl691() throws Exception
    {
        MainActivity main = tune("mxl691", Mxl691Receiver.class, 1, 474000, 8000, 80, "0");
        main.bn_record.performClick();
        assertEquals(main.getString(R.string.recordNotice), ShadowToast.getTextOfLatestToast());
        // After the native side quits, a new MainActivity is given window focus and gets up to 10
        // s to reopen the device and lock.
        EGLActivity.nativeQuit();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        Dongle.until(() -> MyReceiver.current != null && MyReceiver.current.statistics(Native.STAT_SIGNAL_LOCKED) == 1, 10000);
    }

    /**
     * The panel follows the broadcast's 40 %. With the broadcast at 0 % and the app started
     * again, the dongle doesn't lock: the reminder says "no signal" and recording is refused.
     */
    @Test
    public void atbm78x() throws Exception
    {
        record(tune("atbm78x", Atbm78xReceiver.class, 1, 490000, 8000, 40, "40"));
        // The same channel with its third field at 0, the value tune passes as air.
        Dongle.air("tuner atbm78x", "channel 1 490000 0 101 0 0 720 576 eng Alpha");
        EGLActivity.nativeQuit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Without a lock, the new player shows the reminder window with no_signal text.
        Dongle.until(() -> again.remindWindow.isShowing(), 10000);
        assertEquals(0, MyReceiver.current.statistics(Native.STAT_SIGNAL_LOCKED));
        assertEquals(again.getString(R.string.no_signal), again.tvReminder.getText().toString());
        again.bn_record.performClick();
        assertEquals(again.getString(R.string.recordNotice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ew100() throws Exception
    {
        record(tune("ew100", Ew100Receiver.class, 6, 521143, 6000, 80, "80"));
    }

    @Test
    public void ew300() throws Exception
    {
        record(tune("ew300", Ew300Receiver.class, 1, 506000, 8000, 80, "80"));
    }

    @Test
    public void antennaPowerDialogSwitchesTheAntennaThroughTheReceiver() throws Exception
    {
        MainActivity main = tune("atbm78x", Atbm78xReceiver.class, 1, 474000, 8000, 80, "80");
        // The positive button hands the radio-button choice to the receiver. The setting dialog
        // that follows closes when done, and the demodulator then holds 1 for antenna on.
        main.tvAntennaPower.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        main.rbtn_onAntenna.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog setting = ShadowDialog.getLatestDialog();
        Dongle.until(() -> ! setting.isShowing(), 3000);
        assertEquals(1, Atbm78xReceiver.m_demod.antenna);
    }

    @Test
    public void dongleWithoutPermissionIsAskedForIt() throws Exception
    {
        // Dongle.plug(false) attaches a dongle the app has no permission for yet.
        UsbDevice device = Dongle.plug(false);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        List<Object> asked = new ArrayList<>();
        Class<?> service = Class.forName("android.hardware.usb.IUsbManager");
        // Replaces UsbManager's binder with a proxy. The proxy records the device of each
        // requestDevicePermission call and returns null for every method.
        ReflectionHelpers.setField(usb, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) ->
        {
            if (method.getName().equals("requestDevicePermission"))
                asked.add(args[0]);
            return null;
        }));
        // Clears static channel state that other tests may leave behind before the player starts.
        MainActivity.m_channels.clear();
        MainActivity.m_current_channel = -1;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one request, and for the very UsbDevice object that plug returned.
        assertEquals(1, asked.size());
        assertTrue(asked.get(0) == device);
    }
}
