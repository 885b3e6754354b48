/*
 * Robolectric tests of the recordings screen, audio track choice, subtitles, volume and mute, and
 * decoder choice. Each runs on a player tuned to one channel with two audio languages, built after
 * write permission to storage is granted.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PlaybackAudioTest
{
    private static MainActivity player() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Dongle.player(new int[] {1, 474000, 8000}, "tuner atbm78x",
                "channel 1 474000 85 101 0 0 720 576 eng,deu Alpha").get();
    }

    private static int icon(ImageView view)
    {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordingsScreenPlaysSeeksPausesDeletesAndGoesBackToLiveTv() throws Exception
    {
        // Storage is reported as mounted, so the recordings folder under external storage can be
        // used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity player = player();
        File dir = new File(Environment.getExternalStorageDirectory(), player.getString(R.string.def_record_path));
        dir.mkdirs();
        File ts = new File(dir, "Alpha1000.ts");
        try (RandomAccessFile f = new RandomAccessFile(ts, "rw"))
        {
            // A file of this length is expected to play as 600000 ms, shown as 10:00.
            f.setLength(1504L * 600000);
        }
        // A second file, not ending in .ts, shows that the list counts only the recording.
        new File(dir, "notes.txt").createNewFile();

        player.bn_open.performClick();
        // The recordings screen is built from the intent bn_open started, since Robolectric does
        // not launch it.
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals(1, list.myListView.getCount());
        shadowOf(list.myListView).performItemClick(0);
        Dongle.until(() -> list.skBar.getMax() == 600000 && list.skBar.getProgress() > 0, 5000);
        assertEquals("10:00", list.tv_duration.getText().toString());
        // A second tap polls with a new timer and stops the first one.
        Timer first = list.timer;
        shadowOf(list.myListView).performItemClick(0);
        // java.util.Timer throws IllegalStateException on schedule once it is cancelled, which
        // proves the first timer was stopped.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask()
        {
            public void run()
            {
            }
        }, 0));

        list.imgBtnPause.performClick();
        assertEquals(R.drawable.ic_media_play, icon(list.imgBtnPause));
        // A right key moves the seek bar by its key increment. The engine is then expected to
        // report that position through seek(-1).
        int to = list.skBar.getProgress() + list.skBar.getKeyProgressIncrement();
        list.skBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Thread.sleep(100);
        Dongle.until(() -> list.skBar.getProgress() == to, 5000);
        assertEquals(to, Native.seek(-1));

        // The delete button sits in the first row's view. The confirm dialog's positive button
        // removes both the file and the row.
        list.myListView.getChildAt(0).findViewById(R.id.imgBtn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.do_you_want_to_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ts.exists());
        assertEquals(0, list.myListView.getAdapter().getCount());

        // Clearing info first lets the wait below see the retune that going back to live TV
        // starts.
        MainActivity.info = null;
        list.imgBtnReturnTv.performClick();
        assertTrue(list.isFinishing());
        Dongle.until(() -> MainActivity.info != null && Util.mProgressDialog == null, 10000);
        // After the return, seek(-2) is expected to give 0 and the signal quality to be above 0.
        assertEquals(0, Native.seek(-2));
        assertTrue(Native.signal_quality() > 0);
    }

    @Test
    public void languageButtonListsTheChannelsAudioTracksAndAPickSelectsOne() throws Exception
    {
        MainActivity player = player();
        player.bn_tongue.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The items follow the channel's comma-separated "eng,deu" list, in that order.
        assertArrayEquals(new CharSequence[] {"eng", "deu"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertFalse(dialog.isShowing());
        player.bn_tongue.performClick();
        // Reopening the dialog shows that the pick was kept: item 1 is checked.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void subtitleButtonTurnsSubtitlesOnAndOff() throws Exception
    {
        MainActivity player = player();
        player.bn_subtitle.performClick();
        // Each click toggles the icon between its selected and plain drawables.
        assertEquals(R.drawable.ic_subtitles_s, icon(player.bn_subtitle));
        player.bn_subtitle.performClick();
        assertEquals(R.drawable.ic_subtitles, icon(player.bn_subtitle));
    }

    @Test
    public void volumeKeysShowTheSoundPopupAndMuteButtonMutes() throws Exception
    {
        MainActivity player = player();
        int volume = player.currentVolume;
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(player.mSoundWindow.isShowing());
        assertEquals(volume + 1, player.currentVolume);
        // maxVolume + 1 presses bring any level at or below the maximum down to 0, and show that
        // the level stops there.
        for (int i = 0; i <= player.maxVolume; i ++)
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, player.currentVolume);

        player.bn_volume.performClick();
        // The mute button sets the silent flag and swaps the icon; a second click brings back the
        // sound-on icon.
        assertTrue(player.isSilent);
        assertEquals(R.drawable.ic_sound_off, icon(player.bn_volume));
        player.bn_volume.performClick();
        assertEquals(R.drawable.ic_sound_on, icon(player.bn_volume));
    }

    @Test
    public void decoderDialogFromTheMenuSwitchesToHardwareAndRetunes() throws Exception
    {
        MainActivity player = player();
        player.bn_setting.performClick();
        assertTrue(player.menu.isShowing());
        player.tvDecoder.performClick();
        assertTrue(player.dialogDecoder.isShowing());
        // Software decoding is the choice checked on this fresh player state.
        assertTrue(player.rbtn_software.isChecked());

        player.rbtn_hardware.performClick();
        // info is cleared so the wait detects the retune that OK starts; set_hw_decoder(-1) is
        // then expected to read back 1.
        MainActivity.info = null;
        player.dialogDecoder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dongle.until(() -> MainActivity.info != null && Util.mProgressDialog == null, 10000);
        assertEquals(1, Native.set_hw_decoder(-1));
        player.tvDecoder.performClick();
        // Reopening the dialog shows hardware still checked.
        assertTrue(player.rbtn_hardware.isChecked());
    }
}
