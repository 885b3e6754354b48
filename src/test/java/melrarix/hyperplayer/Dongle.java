package melrarix.hyperplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What a test plugs in: the simulated USB dongle and the broadcast the stand-in engine reads.
 */
class Dongle
{
    static UsbDevice plug(boolean permission)
    {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 1165);
        ReflectionHelpers.setField(device, "mProductId", 37638);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static File air(String... lines) throws IOException
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "air.txt");
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs the main looper until the condition holds (the engine and the app's threads post to it).
     */
    static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * The player, on an engine and player state left by no earlier test, with a dongle plugged
     * in and the channels that a scan of the given frequencies (mode, kHz, bandwidth kHz triples)
     * finds in the broadcast saved; channel 0 is tuned.
     */
    static ActivityController<MainActivity> player(int[] scans, String... lines) throws Exception
    {
        plug(true);
        air(lines);
        Class.forName(EGLActivity.class.getName());
        Native.wait_ready();
        EGLActivity.nativeQuit();
        MainActivity.isRadio = false;
        MainActivity.isRecord = false;
        Native.set_devicefx(Native.DEVICEFX_ENABLE_USB);
        MainActivity.m_cfg_file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hyperplayer_config.bin").getPath();
        MainActivity.m_channels.clear();
        MainActivity.info = null;
        for (int i = 0; i < scans.length; i += 3)
        {
            Native.open_device(scans[i]);
            for (int n = Native.scan_dvb(scans[i], scans[i + 1], scans[i + 2]), k = 0; k < n; k ++)
            {
                HYPERDVB_ChannelInfo info = new HYPERDVB_ChannelInfo();
                Native.channel_info(k, info);
                MainActivity.m_channels.add(info);
            }
        }
        MainActivity.m_current_channel = 0;
        MainActivity.save_channels();
        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class).setup();
        player.windowFocusChanged(true);
        until(() -> MainActivity.info != null && Util.mProgressDialog == null, 10000);
        return player;
    }
}
