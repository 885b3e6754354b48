/*
 * Finds, lists and joins Wi-Fi tuners through WifiManager, which each helper takes from the
 * application context. startScan only asks for a scan, and getWifiScanResult reads whatever
 * results the system holds. noSameName and isWifiTuner filter those results. A tuner is joined by
 * building an open-network config with createWifiConfig and handing it to addNetWork.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wi-Fi helpers of the Wi-Fi tuner type. A tuner is an open network whose SSID begins with
 * TUNER_PREFIX.
 */
class WifiSupport
{
    static final String TUNER_PREFIX = "HyperTV";
    
    enum WifiCipherType
    {
        WIFICIPHER_NOPASS
    }
    
    static WifiManager manager(Context context)
    {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    
    static boolean isWifiConnected(Context context)
    {
        return getConnectedWifiInfo(context) != null;
    }
    
    static void openWifi(Context context)
    {
        WifiManager wm = manager(context);
        
        // Only turns Wi-Fi on; it never turns it off and does not wait for the radio to come up.
        if (! wm.isWifiEnabled())
            wm.setWifiEnabled(true);
    }
    
    /**
     * The connected network's info, or null when Wi-Fi is not connected to one.
     */
    static WifiInfo getConnectedWifiInfo(Context context)
    {
        WifiInfo info = manager(context).getConnectionInfo();
        
        // WifiManager reports a network id of -1 when there is no current network, so that case
        // maps to null.
        if (info == null || info.getNetworkId() == -1)
            return null;
        
        return info;
    }
    
    static boolean startScan(Context context)
    {
        return manager(context).startScan();
    }
    
    static List<ScanResult> getWifiScanResult(Context context)
    {
        List<ScanResult> results = manager(context).getScanResults();
        
        // A null result becomes an empty list, so callers can loop over it without a check.
        return (results == null) ? new ArrayList<ScanResult>() : results;
    }
    
    /**
     * One result per SSID, in the order found; empty SSIDs are left out.
     */
    static List<ScanResult> noSameName(List<ScanResult> results)
    {
        List<ScanResult> ret = new ArrayList<ScanResult>();
        Set<String> names = new HashSet<String>();
        
        for (ScanResult result : results)
        {
            // Set.add returns false for an SSID already seen, so only the first result with each
            // name is kept.
            if (result.SSID != null && ! result.SSID.isEmpty() && names.add(result.SSID))
                ret.add(result);
        }
        
        return ret;
    }
    
    static boolean isWifiTuner(String ssid)
    {
        // Trimming lets the check accept both the bare SSID of a scan result and the quoted form.
        return ssid != null && trimSSID(ssid).startsWith(TUNER_PREFIX);
    }
    
    static String trimSSID(String ssid)
    {
        // The length check stops a lone quote, which both starts and ends with a quote, from
        // reaching substring(1, 0) and throwing.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        
        return ssid;
    }
    
    static WifiConfiguration createWifiConfig(String ssid, String password, WifiCipherType type)
    {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in quotes. Trimming first avoids quoting an already
        // quoted name twice.
        config.SSID = "\"" + trimSSID(ssid) + "\"";
        
        if (type == WifiCipherType.WIFICIPHER_NOPASS)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        
        return config;
    }
    
    static void addNetWork(WifiConfiguration config, Context context)
    {
        WifiManager wm = manager(context);
        int id = wm.addNetwork(config);
        
        // Passing true disables the other saved networks, so the device moves to this one.
        wm.enableNetwork(id, true);
    }
}
