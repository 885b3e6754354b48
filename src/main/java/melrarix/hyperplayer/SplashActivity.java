/*
 * Shows a splash screen and then opens MainActivity; for a non-USB dongle it first runs a chain of
 * asynchronous steps. Each step resumes from a callback: a receiver registered through
 * handleWifiStateChange, onRequestPermissionsResult or onActivityResult. Receivers are tracked in
 * mReceivers, so both their own done() path and onDestroy can unregister them. Dialogs are built
 * lazily, kept in fields and reused, and startMainActivity dismisses each one before finishing. A
 * scan fills mWifiTunerList in initWifiList, which the adapter and list dialog read, while
 * mSelectedWifi marks the row that shows a spinner.
 */
package melrarix.hyperplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen. With the USB dongle type it waits DELAYED_TIME_MS and then opens MainActivity.
 * With any other type it first tries to join a Wi-Fi tuner, in order: enable Wi-Fi, location
 * permission, location setting, scan, connect. MainActivity opens once that chain ends.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Milliseconds the USB path waits before checkPermissionAndStart; the Wi-Fi path does not use
     * it.
     */
    private static final long DELAYED_TIME_MS = 3000;

    /**
     * Request codes let the permission and activity-result callbacks tell their sources apart;
     * only LOCATION and GPS results lead to a further step.
     */
    private static final int REQUEST_CODE_STORAGE = 1;
    private static final int REQUEST_CODE_LOCATION = 2;
    private static final int REQUEST_CODE_GPS = 3;

    /**
     * Both must be granted before checkLocationPermissions passes, and the scan step is not
     * reached until then.
     */
    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private long mCreateTime;
    private Dialog mWifiListDialog;
    private ProgressDialog mConnectingDialog;
    private Dialog mScanFailedDialog;
    private Dialog mLocationDialog;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private Handler mHandler = new Handler();

    private WifiListAdapter mWifiListAdapter;
    private List<WifiTuner> mWifiTunerList;
    private ListView mWifiListView;

    private static final String TAG = "SplashActivity";

    private static final int MAX_SCAN_COUNT = 6;
    private int mScanCounter;

    private static final String KEY_CONNECTED_WIFI = "connected_wifi";
    /**
     * SSID last passed to connectWifiTuner; the adapter compares each row against it to decide
     * which row shows its progress bar.
     */
    private String mSelectedWifi;
    /**
     * Every receiver registered through handleWifiStateChange; one is removed when its done()
     * returns true, so onDestroy never unregisters a receiver twice, which would throw.
     */
    private List<WifiStateChangeReceiver> mReceivers = new ArrayList<WifiStateChangeReceiver>();

    /**
     * One-shot listener for a single action. It unregisters itself when done() first returns true.
     * While done() keeps returning false it stays registered for the life of the activity, and
     * onDestroy unregisters it.
     */
    abstract class WifiStateChangeReceiver extends BroadcastReceiver {
        /**
         * Set by handleWifiStateChange before registration; onReceive ignores intents carrying any
         * other action.
         */
        String m_action;

        @Override
        public void onReceive(Context context, Intent intent) {
            // done() runs only for the matching action, and any next step it starts happens before
            // this receiver is removed.
            if (intent.getAction().equals(m_action) && done(intent)) {
                Util.log("action = " + m_action);
                unregisterReceiver(this);
                mReceivers.remove(this);
            }
        }

        /**
         * Returns true once the awaited condition holds and the next step has been started; false
         * keeps the receiver listening for the next broadcast of the same action.
         */
        abstract boolean done(Intent intent);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why it precedes it here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        mCreateTime = System.currentTimeMillis();

        Util.log("Dongle type: " + MyApplication.dongleType);
        // The USB type needs no Wi-Fi. The 3000 ms delay only keeps the splash visible.
        if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_USB) {
//                                                       带了一个参数Runnable对象r实例，它会在API Delay时间后，将r添加到消息队列中，
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {    //必须实现run()
                    checkPermissionAndStart();
                }
            }, DELAYED_TIME_MS);
        }
        else {
            // Non-USB: start the Wi-Fi chain at once; MainActivity opens only when that chain
            // reaches checkPermissionAndStart.
            initWifiThings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A splash left before its delay ends opens no main screen, and receivers still waiting go
     * with the activity.
     */
    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable and message on this handler, including the
        // delayed start.
        mHandler.removeCallbacksAndMessages(null);
        for (WifiStateChangeReceiver receiver : mReceivers) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Reached from the USB delay, a refused scan, a scan with no tuner, and a receiver that sees a
     * tuner connected. On M and later a missing storage permission is requested, but
     * startMainActivity still runs right after, and onRequestPermissionsResult has no branch for
     * REQUEST_CODE_STORAGE.
     */
    private void checkPermissionAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_STORAGE);
            }
        }
        startMainActivity();
    }

    /**
     * Fields still null were never built; each built dialog is dismissed so the finishing activity
     * leaves none showing.
     */
    private void startMainActivity() {
        if (mLocationDialog != null) {
            mLocationDialog.dismiss();
        }
        if (mWifiListDialog != null) {
            mWifiListDialog.dismiss();
        }
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
        if (mScanFailedDialog != null) {
            mScanFailedDialog.dismiss();
        }

        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void initWifiThings() {
        // Already on Wi-Fi: skip enabling it and go straight to the location checks and the scan.
        if (WifiSupport.isWifiConnected(this)) {
            chooseAndConnectWifiTuner();
            return;
        }

        // If we did not connect to wifi, open it and wait for its state.
        WifiSupport.openWifi(this);
        handleWifiStateChange(WifiManager.WIFI_STATE_CHANGED_ACTION, new WifiStateChangeReceiver() {

                @Override
                boolean done(Intent intent) {
                    // A missing extra defaults to DISABLING, which counts as not ready;
                    // intermediate states such as ENABLING also keep the receiver waiting.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
                    if (state != WifiManager.WIFI_STATE_ENABLED) return false;
                    chooseAndConnectWifiTuner();
                    return true;
                }
            }
        );
    }

    /**
     * Each call advances one step: request permissions, ask for the location setting, or start a
     * scan. The callback of that step calls this method again, so it reruns from the top after
     * each answer until the scan starts.
     */
    void chooseAndConnectWifiTuner() {
        Util.log("checkLocationPermissions() = " + checkLocationPermissions());
        if (!checkLocationPermissions()) {
            // Returns at once; onRequestPermissionsResult calls back here only when every
            // permission is granted.
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
            return;
        }

        Util.log("isLocationEnabled() = " + isLocationEnabled());
        if (!isLocationEnabled()) {
            // Built once and reused, so repeated calls reshow the same dialog instead of stacking
            // new ones.
            if (mLocationDialog == null) {
                mLocationDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_enable_gps)
                    .setMessage(R.string.msg_enable_gps)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The result returns to onActivityResult with REQUEST_CODE_GPS.
                                startActivityForResult(intent, REQUEST_CODE_GPS);
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel ends the splash without opening MainActivity.
                                finish();
                            }
                        }).create();
            }
            mLocationDialog.show();
        }
        else {
            WifiInfo info = WifiSupport.getConnectedWifiInfo(this);
            if (info != null) {
                Util.log("ssid = " + info.getSSID());
            }

            // The shared Util progress dialog stays up until the scan receiver or the failure
            // branch below hides it.
            Util.show_progress(this, "scanning WIFI");
            // A refused scan skips tuner selection entirely and opens MainActivity.
            if (WifiSupport.startScan(this) == false) {
                Util.log("startScan failed");
                Util.hide_progress();
                checkPermissionAndStart();
                return;
            }

            // Any SCAN_RESULTS_AVAILABLE_ACTION broadcast ends the wait; initWifiList then reads
            // the current results itself.
            handleWifiStateChange(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, new WifiStateChangeReceiver() {
                @Override
                boolean done(Intent intent) {
                    Util.hide_progress();
                    initWifiList();
                    return true;
                }
            });
        }
    }

    /**
     * Returns false as soon as either permission is missing.
     */
    private boolean checkLocationPermissions() {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code goes to super only.
        if (requestCode == REQUEST_CODE_LOCATION) {
            boolean hasAllPermissions = true;
            // An empty grantResults array leaves hasAllPermissions true, so the chain is retried.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                }
            }
            if (hasAllPermissions) {
                chooseAndConnectWifiTuner();
            }
            else {
                // After a denial the splash stays open and no further step runs.
                Toast.makeText(this, R.string.msg_permission_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Retry only when location is now on. Otherwise nothing further happens. An activity
        // recreated meanwhile has no dialog to dismiss.
        if (requestCode == REQUEST_CODE_GPS && isLocationEnabled()) {
            if (mLocationDialog != null) {
                mLocationDialog.dismiss();
            }
            chooseAndConnectWifiTuner();
        }
    }

    private void initWifiList() {
        //find the Wifi-Tuners: connect automatically to a single one, let the user choose if there are several (showWifiListDialog()).
        List<ScanResult> scanResults = WifiSupport.noSameName(WifiSupport.getWifiScanResult(SplashActivity.this));
        Util.log("scanResults.size() = "+scanResults.size());
        mWifiTunerList = new ArrayList<WifiTuner>();
        for (ScanResult scanResult : scanResults) {
            if (WifiSupport.isWifiTuner(scanResult.SSID)) {
                mWifiTunerList.add(new WifiTuner(scanResult.SSID, scanResult.level));
                Util.log("find tuner ssid "+scanResult.SSID);
            }
        }

        // Example: tuners A and B found shows the picker; only A found connects to it directly;
        // none found opens MainActivity without changing networks.
        if (mWifiTunerList.size() > 1) {
            showWifiListDialog();
        }
        else if (mWifiTunerList.size() == 1) {
            String wifi = mWifiTunerList.get(0).ssid;
            // The connection receiver is registered before the dialog and toast appear; the dialog
            // stays up until startMainActivity dismisses it.
            connectWifiTuner(wifi);
            showConnectingDialog();
            Toast.makeText(this, getText(R.string.msg_auto_connect) + " " + wifi, Toast.LENGTH_LONG).show();
        }
        else {
            checkPermissionAndStart();
        }
    }

    private void showWifiListDialog() {
        // The view, adapter and click listener are set up once; later calls only reshow the dialog
        // and refresh it.
        if (mWifiListDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_list, null);
            mWifiListDialog = new AlertDialog.Builder(SplashActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_wifi_selection)
                    .setView(view)
                    .create();

            mWifiListAdapter = new WifiListAdapter();
            mWifiListView = (ListView) view.findViewById(R.id.wifi_list);
            mWifiListView.setAdapter(mWifiListAdapter);
            mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes mWifiTunerList directly, the same index that getItem and
                    // getItemId use.
                    WifiTuner item = mWifiTunerList.get(position);
                    connectWifiTuner(item.ssid);
                    // Redraws so the spinner moves to the row now named by mSelectedWifi.
                    mWifiListAdapter.notifyDataSetChanged();
                }
            });
        }

        mWifiListDialog.show();
        // Refreshes after showing so the rows reflect a list rebuilt by a later initWifiList.
        mWifiListAdapter.notifyDataSetChanged();
    }

    private void showConnectingDialog() {
        // Built once; later calls only reshow it.
        if (mConnectingDialog == null) {
            mConnectingDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
            mConnectingDialog.setMessage(getText(R.string.msg_connecting_wifi));
        }
        mConnectingDialog.show();
    }

    /**
     * Joins ssid as an open network with an empty key and no cipher. Each call registers another
     * receiver, and each one waits until a tuner is connected. Picking twice therefore leaves two
     * waiting: the first to see the connection starts the player, and the other, finding the
     * activity finishing, only unregisters.
     */
    private void connectWifiTuner(String ssid) {
        Util.log("Connect wifi tuner " + ssid);
        mSelectedWifi = ssid;
        WifiConfiguration wifiConfiguration =
                WifiSupport.createWifiConfig(ssid, "", WifiSupport.WifiCipherType.WIFICIPHER_NOPASS);
        WifiSupport.addNetWork(wifiConfiguration, getApplicationContext());

        handleWifiStateChange(WifiManager.NETWORK_STATE_CHANGED_ACTION, new WifiStateChangeReceiver() {
            @Override
            boolean done(Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Each state before CONNECTED keeps the receiver waiting.
                if (info.getState() != NetworkInfo.State.CONNECTED) return false;

                WifiInfo wifiInfo = WifiSupport.getConnectedWifiInfo(SplashActivity.this);

                // Any SSID that isWifiTuner accepts counts, not only mSelectedWifi; a connection
                // to another network returns false and keeps listening.
                if (wifiInfo != null && WifiSupport.isWifiTuner(wifiInfo.getSSID())) {
                    if (!isFinishing())
                        checkPermissionAndStart();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Registration and tracking happen together, so onDestroy covers every receiver; each call
     * needs a fresh receiver because m_action is overwritten.
     */
    void handleWifiStateChange(String m_action, WifiStateChangeReceiver receiver) {
        receiver.m_action = m_action;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(m_action);
        registerReceiver(receiver, intentFilter);
        mReceivers.add(receiver);
    }

    /**
     * KitKat and later read LOCATION_MODE, where any mode except OFF counts as enabled and a
     * missing setting counts as off. Earlier versions count a non-empty allowed-providers string
     * as enabled: "gps" gives true, while empty or null gives false.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                return mode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
        else {
            String providers = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        }
    }

    /**
     * Row data for one scanned tuner: its SSID and its ScanResult signal level.
     */
    private static class WifiTuner {
        String ssid;
        int level;

        public WifiTuner(String ssid, int level) {
            this.ssid = ssid;
            this.level = level;
        }
    }

    private class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(SplashActivity.this);

        @Override
        public int getCount() {
            // Null until the first scan is processed, so the list reads as empty until then.
            if (mWifiTunerList == null) {
                return 0;
            }
            return mWifiTunerList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWifiTunerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Only a null convertView inflates a new row; attachToRoot is false because the
                // ListView adds the row itself.
                convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);
            }

            WifiTuner item = mWifiTunerList.get(position);
            TextView textSsid = (TextView) convertView.findViewById(R.id.ssid);
            TextView textLevel = (TextView) convertView.findViewById(R.id.level);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);

            textSsid.setText(WifiSupport.trimSSID(item.ssid));
            // A level of -55 shows as "-55dB".
            textLevel.setText(item.level + "dB");

            // Both branches set visibility because a recycled row may still carry the previous
            // row's state.
            if (item.ssid.equals(mSelectedWifi)) {
                progressBar.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
