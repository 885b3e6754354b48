/*
 * Walks the scan screens. The player, started with a dongle and no saved channels, opens the
 * country screen, and that screen's Scan button starts SearchActivity. The tests wait for the
 * search to finish and then read MainActivity.m_channels and the stored channels. Each screen is
 * built from the Intent the previous one started, and started() asserts which screen that was.
 * Cases cover a country scan, stopping midway, no TV channel found, a device that fails to open
 * and a manual single-frequency scan.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
    /** The player with a dongle and no saved channels, on the broadcast given. */
    private MainActivity player(String... air) throws Exception
    {
        Dongle.plug(true);
        Dongle.air(air);
        // Deleting hyperplayer_config.bin and clearing the statics make the player start as with
        // no channels saved, and it then opens the country screen.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "hyperplayer_config.bin").delete();
        MainActivity.m_channels.clear();
        MainActivity.m_current_channel = -1;
        MainActivity.info = null;
        Util.mProgressDialog = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent started(Class<? extends Activity> screen)
    {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T open(Class<T> screen)
    {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The country screen the player opened, set to the spinner entry given, and its Scan. */
    private static SearchActivity scan(int country, int width)
    {
        DigitScanByCountryActivity screen = open(DigitScanByCountryActivity.class);
        screen.spCountry.setSelection(country);
        screen.spWidth.setSelection(width);
        screen.bt_scan.performClick();
        return open(SearchActivity.class);
    }

    private static int country(String code)
    {
        // No bound: the code must be present in locales, or the loop runs off the array with an
        // exception.
        for (int i = 0; ; i ++)
            if (DigitScanByCountryActivity.locales[i].country.equals(code))
                return i;
    }

    private static List<String> names(List<HYPERDVB_ChannelInfo> channels)
    {
        List<String> names = new ArrayList<>();
        for (HYPERDVB_ChannelInfo c : channels)
            names.add(c.channel_name + "@" + c.freq + "/" + c.bandw);
        return names;
    }

    /** The search screen finished; when it went back to the player, its tune is done too. */
    private static void finished(SearchActivity search) throws Exception
    {
        // Up to 30 s for the search screen to finish, then 10 s for the player's tune that follows
        // it.
        Dongle.until(search::isFinishing, 30000);
        Dongle.until(() -> Util.mProgressDialog == null, 10000);
    }

    @Test
    public void autoScanByCountrySavesTheChannelsAndTunesTheFirstTvChannel() throws Exception
    {
        player("tuner atbm78x",
                "channel 1 177500 80 301 1 0 0 0 eng Vhf FM",
                "channel 1 184500 80 302 0 0 720 576 eng Vhf TV",
                "channel 1 474000 85 101 0 0 720 576 eng Alpha",
                "channel 4 474000 85 401 0 0 720 480 eng Atsc");
        // With the DE entry, the two VHF channels are stored at 7000 kHz and Alpha at 8000 kHz,
        // while the mode-4 Atsc channel is not found.
        SearchActivity search = scan(country("DE"), 0);
        finished(search);
        List<String> found = Arrays.asList("Vhf FM@177500/7000", "Vhf TV@184500/7000", "Alpha@474000/8000");
        assertEquals(found, names(MainActivity.m_channels));
        // Two TV channels (Vhf TV and Alpha) and one radio (Vhf FM).
        assertEquals("2", search.acquiredTvCountTv.getText().toString());
        assertEquals("1", search.acquiredRadioCountTv.getText().toString());
        started(MainActivity.class);
        // The first TV channel, Vhf TV at index 1, is tuned rather than Vhf FM at index 0.
        assertEquals("Vhf TV", MainActivity.info.channel_name);
        // Reloading from storage shows that both the list and the current index were saved.
        MainActivity.m_channels.clear();
        MainActivity.load_channels();
        assertEquals(found, names(MainActivity.m_channels));
        assertEquals(1, MainActivity.m_current_channel);
    }

    @Test
    public void stopEndsTheScanAfterTheFrequencyBeingScanned() throws Exception
    {
        player("tuner atbm78x",
                "channel 1 474000 85 101 0 0 720 576 eng Alpha",
                "channel 1 482000 85 102 0 0 720 576 eng Beta",
                "channel 1 858000 85 103 0 0 720 576 eng Omega");
        // Selects the spinner entry past all locales, with width entry 3. Stop is pressed while
        // 482000 is shown, so Beta there is still kept, Omega at 858000 is never reached, and
        // Alpha is tuned.
        SearchActivity search = scan(DigitScanByCountryActivity.locales.length, 3);
        Dongle.until(() -> search.currentFrequencyTv.getText().toString().equals("482000Khz"), 10000);
        search.stopScanBtn.performClick();
        finished(search);
        assertEquals(Arrays.asList("Alpha@474000/8000", "Beta@482000/8000"), names(MainActivity.m_channels));
        assertEquals("Alpha", MainActivity.info.channel_name);
    }

    @Test
    public void scanWithoutTvChannelAsksToScanAgain() throws Exception
    {
        player("tuner atbm78x",
                "channel 4 79000 80 401 1 0 0 0 eng Atsc FM",
                "channel 1 474000 85 101 0 0 720 576 eng Alpha");
        // Under US only the mode-4 radio channel is found, at 6000 kHz. With no TV channel the
        // search toasts rescan and neither starts the player nor tunes.
        SearchActivity search = scan(country("US"), 0);
        finished(search);
        assertEquals(Arrays.asList("Atsc FM@79000/6000"), names(MainActivity.m_channels));
        assertEquals(search.getString(R.string.rescan), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(MainActivity.info);
    }

    @Test
    public void scanOnADongleThatDoesNotOpenKeepsTheChannelsAndShowsItsToast() throws Exception
    {
        player("channel 1 474000 85 101 0 0 720 576 eng Alpha");
        // Closing the device makes the scan's open fail. The channel added beforehand must still
        // be the only one afterwards.
        Native.close_device();
        MainActivity.m_channels.add(new HYPERDVB_ChannelInfo());
        SearchActivity search = scan(country("DE"), 0);
        finished(search);
        assertEquals(search.getString(R.string.failed_to_open_dev), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, MainActivity.m_channels.size());
    }

    @Test
    public void manualScanFindsTheChannelsOfOneFrequency() throws Exception
    {
        MainActivity main = player("tuner atbm78x",
                "channel 1 474000 85 101 0 0 720 576 eng Alpha",
                "channel 1 482000 85 201 1 0 0 0 eng Beta FM",
                "channel 1 482000 85 202 0 0 720 576 eng Beta TV");
        // Drops the start left by the player, so that open() reads the manual screen's Intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.tvManualScan.performClick();
        ManualScanActivity manual = open(ManualScanActivity.class);
        // First an empty field, then 99999999999, which is past the int range. Each gives the
        // input_frequency toast and starts nothing.
        manual.btnScan.performClick();
        assertEquals(manual.getString(R.string.input_frequency), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        manual.etFrequency.setText("99999999999");
        // Reset so the second toast is known to be a new one.
        ShadowToast.reset();
        manual.btnScan.performClick();
        assertEquals(manual.getString(R.string.input_frequency), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        manual.etFrequency.setText("482000");
        // Bandwidth entry 2 gives 8000 kHz, as the stored channels show.
        manual.spBandwidth.setSelection(2);
        // Runs posted spinner work before Scan reads the selection.
        ShadowLooper.idleMainLooper();
        manual.btnScan.performClick();
        // The scan's updates wait on the main looper until the radio list's observer is in.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, started(SearchActivity.class)).create();
        int[] radioChanges = {0};
        controller.get().audioAdapter.registerDataSetObserver(new DataSetObserver()
        {
            public void onChanged()
            {
                radioChanges[0] ++;
            }
        });
        // The rest of the lifecycle runs only after the observer is registered, so radioChanges
        // counts every radio-list update.
        SearchActivity search = controller.start().postCreate(null).resume().visible().get();
        finished(search);
        assertEquals(Arrays.asList("Beta FM@482000/8000", "Beta TV@482000/8000"), names(MainActivity.m_channels));
        assertTrue(radioChanges[0] > 0);
        started(MainActivity.class);
        // Beta TV is tuned even though Beta FM is stored first.
        assertEquals("Beta TV", MainActivity.info.channel_name);
    }
}
