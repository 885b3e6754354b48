/*
 * Covers the Wi-Fi dongle type. MyApplication.dongleType is switched to Wi-Fi before each test and
 * back to USB after, because it is static and the other test classes run with USB. The helpers
 * fake the system side through Robolectric shadows: they send Wi-Fi state, scan-result and
 * network-state broadcasts and drain the main looper after each one. Tuners are networks whose
 * SSID starts with WifiSupport.TUNER_PREFIX. The tests check how the splash and the player find,
 * list and join tuners, and how location permission and the location setting gate the scan.
 */
package melrarix.hyperplayer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
    /**
     * Two tuner SSIDs: the prefix plus "-1" and the prefix plus "-2".
     */
    private static final String TUNER = WifiSupport.TUNER_PREFIX + "-1", TUNER2 = WifiSupport.TUNER_PREFIX + "-2";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager wifi = shadowOf(wm);

    @Before
    public void wifiType()
    {
        // Both are static, so usbType restores the type, and the cleared dialog lets asserts see
        // only this test's progress dialog.
        MyApplication.dongleType = MyApplication.DONGLE_TYPE_WIFI;
        Util.mProgressDialog = null;
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Location is on by default; tests that need it off call location(false) before starting
        // the splash.
        location(true);
    }

    @After
    public void usbType()
    {
        MyApplication.dongleType = MyApplication.DONGLE_TYPE_USB;
    }

    private void location(boolean on)
    {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private void send(Intent intent)
    {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so each broadcast is followed by idle before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiState(int state)
    {
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private SplashActivity splash()
    {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        return splash;
    }

    private void scan(String... ssids)
    {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids)
        {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // -40 dBm, a strong and equal level for every result.
            result.level = -40;
            results.add(result);
        }
        wifi.setScanResults(results);
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void connect(String ssid, String ip) throws Exception
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(0);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        wifi.setConnectionInfo(info);
        // The connection info is set first, because the connected network-state broadcast that
        // follows leads the app to read it.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }

    private String started()
    {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started. Each call consumes the Intent it reads, so a
        // second call sees the next start.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void joined(String ssid)
    {
        // Configured networks store the SSID in double quotes. Network id 0 is the one the app
        // added and enabled.
        assertEquals("\"" + ssid + "\"", wm.getConfiguredNetworks().get(0).SSID);
        assertTrue(wifi.isNetworkEnabled(0));
    }

    private ListView tunerList(int count)
    {
        // The tuner list sits in the latest dialog; count checks that only tuner SSIDs made it in.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.wifi_list);
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void splashSwitchesWifiOnAndScansOnceItIsEnabled()
    {
        wm.setWifiEnabled(false);
        Robolectric.setupActivity(SplashActivity.class);
        assertTrue(wm.isWifiEnabled());
        // ENABLING alone starts no scan. The scan's progress dialog appears only on ENABLED.
        wifiState(WifiManager.WIFI_STATE_ENABLING);
        assertNull(Util.mProgressDialog);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(Util.mProgressDialog.isShowing());
    }

    @Test
    public void splashWithNoTunerOpensThePlayer()
    {
        splash();
        // Neither "Home" nor the empty SSID has the tuner prefix, so the player opens and no
        // progress dialog is left.
        scan("Home", "");
        assertEquals(MainActivity.class.getName(), started());
        assertNull(Util.mProgressDialog);
    }

    @Test
    public void splashJoinsTheOneTunerAndOpensThePlayerOnceConnectedToIt() throws Exception
    {
        splash();
        // The same tuner seen twice counts as one, so it is joined directly with a progress dialog
        // and a toast, without a list.
        scan("Home", TUNER, TUNER);
        joined(TUNER);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(app.getText(R.string.msg_auto_connect) + " " + TUNER, ShadowToast.getTextOfLatestToast());
        // A connection to another network starts nothing; only the tuner's connection opens the
        // player.
        connect("Home", "127.0.0.1");
        assertNull(started());
        connect(TUNER, "127.0.0.1");
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void splashListsSeveralTunersAndJoinsThePick() throws Exception
    {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash();
        // Two tuners among three results. The list keeps scan order without Home, so TUNER2 is row
        // 1.
        scan(TUNER, "Home", TUNER2);
        ListView list = tunerList(2);
        assertEquals(TUNER2, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.ssid)).getText().toString());
        // Tapping the same row twice still ends in one player start, as the final null shows.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        joined(TUNER2);
        connect(TUNER2, "127.0.0.1");
        assertEquals(MainActivity.class.getName(), started());
        assertNull(started());
    }

    @Test
    public void deniedLocationPermissionShowsItsToastAndGrantedScans()
    {
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        SplashActivity splash = splash();
        // Request code 2. A result with one denial toasts msg_permission_failed and does not scan,
        // while a result with both granted starts the scan dialog.
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        splash.onRequestPermissionsResult(2, asked, new int[] {-1, 0});
        assertEquals(app.getString(R.string.msg_permission_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Util.mProgressDialog);
        shadowOf(app).grantPermissions(asked);
        splash.onRequestPermissionsResult(2, asked, new int[] {0, 0});
        assertTrue(Util.mProgressDialog.isShowing());
    }

    @Test
    public void locationOffAsksForTheSettingAndScansOnceSwitchedOn()
    {
        location(false);
        SplashActivity splash = splash();
        // With location off, a dialog's positive button opens the location settings for result.
        // Returning with location on starts the scan.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        location(true);
        shadowOf(splash).receiveResult(settings, 0, null);
        assertTrue(Util.mProgressDialog.isShowing());
    }

    @Test
    public void locationSwitchedOnWhileTheSplashWasRecreatedScans()
    {
        location(false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The splash is recreated between leaving for the settings and getting the result, and the
        // new instance must still scan.
        controller.recreate();
        location(true);
        shadowOf(controller.get()).receiveResult(settings, 0, null);
        assertTrue(Util.mProgressDialog.isShowing());
    }

    private ActivityController<MainActivity> player(String ssid, String ip) throws Exception
    {
        // The network is connected before the player is built, so the player sees it at start.
        connect(ssid, ip);
        MainActivity.m_channels.clear();
        MainActivity.m_current_channel = 0;
        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class).setup();
        player.windowFocusChanged(true);
        return player;
    }

    @Test
    public void playerMenuListsTunersFromAScanAndJoinsThePick() throws Exception
    {
        MainActivity player = player("Home", "127.0.0.1").get();
        // In Wi-Fi mode the antenna-power view is visible, reads wifi_tuner and opens the tuner
        // scan.
        assertEquals(app.getString(R.string.wifi_tuner), player.tvAntennaPower.getText().toString());
        assertEquals(View.VISIBLE, player.tvAntennaPower.getVisibility());
        player.tvAntennaPower.performClick();
        scan("Home", TUNER, TUNER2);
        // Row 0 is TUNER, because Home is filtered out.
        tunerList(2).performItemClick(null, 0, 0);
        joined(TUNER);
    }

    @Test
    public void playerOnATunerNetworkScansThroughTheEngine() throws Exception
    {
        Dongle.air("channel 1 474000 85 101 0 0 720 576 eng Alpha", "channel 1 474000 85 102 1 0 0 0 eng Beta FM");
        player(TUNER, "127.0.0.1");
        // On a tuner network with no saved channels, the player opens the country scan screen.
        assertEquals(DigitScanByCountryActivity.class.getName(), started());
        // A manual search built directly: 474000 with bandwidth 8 at spinner position 2. Both
        // channels on that frequency are then stored.
        Intent manual = new Intent(app, SearchActivity.class).putExtra("isManualScan", true)
            .putExtra("frequency", 474000).putExtra("bandwidth", 8).putExtra("bandwidthPosition", 2);
        Robolectric.buildActivity(SearchActivity.class, manual).setup();
        Dongle.until(() -> MainActivity.class.getName().equals(started()), 5000);
        assertEquals(2, MainActivity.m_channels.size());
    }

    @Test
    public void playerOnAnotherNetworkRemindsThatNoTunerIsConnected() throws Exception
    {
        MainActivity player = player("Home", "127.0.0.1").get();
        assertNull(started());
        // On a network that is not a tuner, the reminder shows no_wifi_tuner within 3 s.
        Dongle.until(() -> player.remindWindow.isShowing(), 3000);
        assertEquals(app.getString(R.string.no_wifi_tuner), player.tvReminder.getText().toString());
    }
}
