/*
 * Robolectric tests of the signal panel and icon, the EPG screen and the pay-TV toast. Each builds
 * a player through Dongle.player, on the Alpha channel or lines like it.
 */
package melrarix.hyperplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpgSignalTest
{
    private static final String ALPHA = "channel 1 474000 85 101 0 0 720 576 eng Alpha";

    /**
     * Reads the panel's texts in a fixed order: frequency, strength, quality, then the Ber and Snr
     * views.
     */
    private static String[] panel(MainActivity main)
    {
        return new String[] { main.tvFrequency.getText().toString(), main.tvStrength.getText().toString(),
                main.tvQuality.getText().toString(), main.tvBer.getText().toString(), main.tvSnr.getText().toString() };
    }

    private static int icon(MainActivity main)
    {
        // The resource id the current drawable was created from tells which signal icon is
        // showing.
        return shadowOf(main.bn_tv_signal.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void signalPanelShowsTheStatisticsAndTheIconFollowsTheLevel() throws Exception
    {
        MainActivity main = Dongle.player(new int[] { 1, 474000, 8000 }, "tuner atbm78x", ALPHA).get();
        main.bn_tv_signal.performClick();
        assertTrue(main.signalWindow.isShowing());
        // With the broadcast's 85 the icon turns strong and both percentages read 85.
        Dongle.until(() -> icon(main) == R.drawable.tv_signal_strong, 5000);
        assertEquals(Arrays.asList("474000Khz", "85%", "85%", "0.0", "34"), Arrays.asList(panel(main)));

        // Without the dongle's receiver the engine's own statistics count: the broadcast's 60 %.
        Dongle.air(ALPHA.replace(" 85 ", " 60 "));
        // Closing the device and retuning channel 0 makes the player read the rewritten broadcast.
        // The surrounding spaces make the replace hit only the whole " 85 " field.
        Native.close_device();
        MainActivity.tuneChannelProgress(main.getString(R.string.channel), 0);
        Dongle.until(() -> icon(main) == R.drawable.tv_signal_weak, 10000);
        assertEquals(Arrays.asList("474000Khz", "60%", "60%", "4.0E-4", "24"), Arrays.asList(panel(main)));
    }

    @Test
    public void epgListsTheEventsOfTheCurrentChannelForTodayAndAnotherWeekday() throws Exception
    {
        // Dates are built from today, so the events fall on the day the EPG opens on and on the
        // day two ahead.
        LocalDate today = LocalDate.now();
        MainActivity main = Dongle.player(new int[] { 1, 474000, 8000 }, "tuner atbm78x", ALPHA,
                "channel 1 474000 85 102 0 0 720 576 eng Beta",
                "epg 101 " + today + "-20.00.00 News",
                "epg 101 " + today.plusDays(2) + "-06.15.00 Early",
                "epg 101 " + today.plusDays(2) + "-21.30.00 Film",
                "epg 102 " + today + "-09.00.00 Beta Show").get();
        main.bn_epg.performClick();
        // Robolectric records started activities instead of launching them, so the EPG screen is
        // built from the captured intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, next).setup().get();
        assertEquals("Alpha", epg.currentChannelName.getText().toString());
        // Only Alpha's event for today is listed. Beta Show belongs to the other channel, and the
        // other events are two days ahead. Rows read as yyyy/MM/dd HH:mm name.
        assertEquals(Arrays.asList(today.toString().replace('-', '/') + " 20:00 News"), events(epg));
        epg.radiobtn3.performClick();
        String day = today.plusDays(2).toString().replace('-', '/');
        assertEquals(Arrays.asList(day + " 06:15 Early", day + " 21:30 Film"), events(epg));
    }

    private static List<String> events(EpgActivity epg)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < epg.epglist.getAdapter().getCount(); i ++)
            names.add(((Channel) epg.epglist.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void tuningAnEncryptedChannelShowsThePayTvToast() throws Exception
    {
        MainActivity main = Dongle.player(new int[] { 1, 474000, 8000 }, "tuner atbm78x",
                "channel 1 474000 85 201 0 1 720 576 eng Delta Premium").get();
        // No action is needed: setup tunes channel 0, the only channel, and that tune raises the
        // toast.
        assertEquals(main.getString(R.string.pay_tv), ShadowToast.getTextOfLatestToast());
    }
}
