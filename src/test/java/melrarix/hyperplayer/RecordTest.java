/*
 * Checks the record button against a simulated dongle. With a signal it writes the channel to a
 * new numbered .ts file in the folder stored in the "path" preferences, and stops on the second
 * press. Without a signal it only shows a notice and creates nothing. reset clears state other
 * tests leave behind: it loads EGLActivity, quits its native side, grants storage permission and
 * clears MainActivity.isRecord.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordTest
{
    private static void reset() throws Exception
    {
        // Loads and initialises EGLActivity before its static nativeQuit is called.
        Class.forName(EGLActivity.class.getName());
        EGLActivity.nativeQuit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.isRecord = false;
    }

    @Test
    public void recordButtonRecordsTheChannelToANewFileInTheRecordPathUntilPressedAgain() throws Exception
    {
        reset();
        MainActivity player = Dongle.player(new int[] {1, 474000, 8000}, "tuner atbm78x",
                "channel 1 474000 85 101 0 0 720 576 eng Alpha").get();
        File dir = new File(Environment.getExternalStorageDirectory(), "Rec");
        // The record folder comes from the "path" key of the "path" preferences, written
        // synchronously with commit before the button is pressed.
        RuntimeEnvironment.getApplication().getSharedPreferences("path", 0).edit().putString("path", dir.getPath()).commit();
        dir.mkdirs();
        File old = new File(dir, "Alpha1000.ts"), ts = new File(dir, "Alpha1001.ts");
        // An existing Alpha1000.ts makes the recording take the next name, Alpha1001.ts. The old
        // file must keep its single byte.
        Files.write(old.toPath(), new byte[] {1});

        player.bn_record.performClick();
        // Waits past one 15040-byte chunk, then for the file to grow again, so recording is known
        // to be ongoing.
        Dongle.until(() -> ts.length() > 15040, 5000);
        long size = ts.length();
        Dongle.until(() -> ts.length() > size, 5000);
        // Two seconds of looper time move the recording timer to 00:00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:02", player.timer.getText().toString());
        assertTrue(player.recordingView.isShown());
        assertEquals(1, old.length());

        player.bn_record.performClick();
        assertFalse(MainActivity.isRecord);
        long end = ts.length();
        // After the second press the file must stop growing; 100 ms of real time gives any writer
        // thread the chance to add more.
        Thread.sleep(100);
        assertEquals(end, ts.length());
        // The button icon is back to tvrecording.
        assertEquals(R.drawable.tvrecording, shadowOf(player.bn_record.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recordWithoutSignalOnlyTellsSo() throws Exception
    {
        reset();
        // A dongle is plugged but nothing locks on, so recording is refused.
        Dongle.plug(true);
        MainActivity.m_channels.clear();
        MainActivity.m_current_channel = -1;
        MainActivity player = Robolectric.buildActivity(MainActivity.class).setup().get();

        player.bn_record.performClick();
        assertEquals(player.getString(R.string.recordNotice), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isRecord);
        // Refusing to record must not create the default record folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), player.getString(R.string.def_record_path)).exists());
    }
}
