/*
 * Wraps WifiManager to turn Wi-Fi on, scan, build a list of networks with duplicates removed for a
 * listener, and add, remove or re-enable saved networks. The constructor stores the manager in a
 * static field and registers a receiver; scan broadcasts go through getWifiList to
 * IOnWifiListener.wifiScanResult, and state broadcasts reach wifiMessage as text. The manager, the
 * isOpenWifi flag and one shared Timer with a single pending TimerTask are static, so all
 * instances and static helpers share them. release re-enables saved networks, turns Wi-Fi off if
 * openWifi turned it on, and unregisters the receiver.
 */
package com.solletia.nscreen.mobile.dapingmu.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiUtil {

    private static final String TAG = "WifiUtil";

    public static final String WEP = "WEP";
    public static final String PSK = "PSK";
    public static final String EAP = "EAP";
    public static final String OPEN = "Open";

    /**
     * Static and shared: set by the latest constructor, or by the helpers that check for null;
     * lockConnectedWifi and the instance methods expect it to be set already.
     */
    private static WifiManager wifiManager;

    private IOnWifiListener onWifiListener;

    /**
     * Raw results of the last scan-complete broadcast.
     */
    private List<ScanResult> scanResultList;

    /**
     * During getWifiList, holds the first ScanResult kept for each SSID and security pair, so
     * later matches are skipped.
     */
    private List<ScanResult> tempList = new ArrayList<ScanResult>();

    /**
     * Output of getWifiList. The same list object is cleared and refilled on each call and passed
     * to the listener.
     */
    private List<PeerDevice> wifiList = new ArrayList<PeerDevice>();
    /**
     * Cached saved networks: refreshed by getWifiList and startScan, by switchWifi only when the
     * manager returns non-null, and by removeWifi only when the cache is null or empty.
     */
    private List<WifiConfiguration> wifiConfigList;

    /**
     * Set when openWifi turns Wi-Fi on; release turns Wi-Fi off only while it is set, then clears
     * it.
     */
    private static boolean isOpenWifi = false;

    /**
     * Created on first use and shared. task is the one pending re-enable run, and enableAllNetwork
     * replaces it.
     */
    private static Timer timer;
    private static TimerTask task;

    /**
     * 60 000 ms wait before saved networks are re-enabled when a delayed run is asked for.
     */
    private static final long ENABLE_WIFI_DELAY = 60 * 1000;

    /*
     * Example: <WIFI_STATE_UNKNOWN=4, WIFI_STATE_DISABLING=0,
     * WIFI_STATE_DISABLED=1, WIFI_STATE_ENABLED=3, WIFI_STATE_ENABLING=2>
     */
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    /**
     * Action string of the access-point state broadcast; its int extra is read under
     * EXTRA_WIFI_AP_STATE, and WIFI_AP_STATE_FAILED is the default when the extra is missing.
     */
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final int WIFI_AP_STATE_FAILED = 4;
    public static final String DISABLING = "Disabling";
    public static final String DISABLED = "Disabled";
    public static final String ENABLING = "Enabling";
    public static final String ENABLED = "Enabled";
    public static final String UNKNOWN = "Unknown";

    /**
     * Registers the receiver on the given context; release must be called with a context that can
     * unregister it.
     */
    public WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        mIntentFilter.addAction("supplicantError");
        mIntentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiBroadcastReceiver, mIntentFilter);
    }

    /**
     * Saved networks are re-enabled first in every case. Wi-Fi is switched off only when this
     * class turned it on and the caller passes isChangeNetwork. An exception from unregistering is
     * swallowed, so a second release does not throw.
     */
    public void release(Context context, boolean isChangeNetwork) {
        enableNetworks(context);
        if (isOpenWifi && isChangeNetwork) {
            if (wifiManager == null) {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager.isWifiEnabled()) {
                isOpenWifi = false;
                wifiManager.setWifiEnabled(false);
            }
        }
        if (wifiBroadcastReceiver != null && context != null) {
            try {
                context.unregisterReceiver(wifiBroadcastReceiver);
            } catch (Exception e) {

            }
        }
    }

    private BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Scan results are read and converted only when a listener is set; a null result list
            // is not delivered.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {// 扫描完成
                if (onWifiListener != null) {
                    scanResultList = wifiManager.getScanResults();
                    if (scanResultList != null) {
                        wifiList = getWifiList(scanResultList);
                        if (wifiList != null) {
                            onWifiListener.wifiScanResult(wifiList);
                        }
                    }
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if (onWifiListener != null) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // The enum constant name, e.g. "CONNECTED" or "DISCONNECTED", is what the
                    // listener receives.
                    String stateName = info.getState().name();

                    onWifiListener.wifiMessage(stateName);
                    // Once connected, all saved networks are re-enabled at once. This cancels any
                    // pending 60 s run, such as the one queued by addWifi.
                    if (NetworkInfo.State.CONNECTED.name().equals(stateName)) {
                        enableAllNetwork(context, false);
                    }
                }
            } else if (action.equals(WIFI_AP_STATE_CHANGED_ACTION)) {
                if (onWifiListener != null) {
                    // A missing extra gives 4, which getHumanReadableWifiState maps to "Unknown".
                    int mWifiState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_FAILED);
                    onWifiListener.wifiMessage(getHumanReadableWifiState(mWifiState));
                }
            } else if (action.equals("supplicantError")) {
                if (onWifiListener != null) {
                    onWifiListener.wifiMessage("supplicantError");
                }
            }
        }
    };

    /**
     * convert from a numeric wifi state to a human readable String
     * 
     * @param state
     * @return
     */
    private static String getHumanReadableWifiState(int state) {
        // Maps the numeric state using the WIFI_STATE_* values 0 to 3 and 4 for the failed state;
        // any other number, e.g. 13, becomes "Some other state!".
        String state_name;

        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING: // 0
                state_name = DISABLING;
                break;
            case WifiManager.WIFI_STATE_DISABLED: // 1
                state_name = DISABLED;
                break;
            case WifiManager.WIFI_STATE_ENABLING: // 2
                state_name = ENABLING;
                break;
            case WifiManager.WIFI_STATE_ENABLED: // 3
                state_name = ENABLED;
                break;
            case WIFI_AP_STATE_FAILED: // 4
                state_name = UNKNOWN;
                break;
            default:
                state_name = "Some other state!";
                break;

        }

        return state_name;
    }

    /**
     * Matches the quoted SSID against the cached saved list and removes only the first match.
     * Whether or not anything matched, it then queues an immediate re-enable of all saved
     * networks.
     */
    public void removeWifi(Context context, String ssid) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = convertToQuotedString(ssid);
        int priority = 0;
        if (wifiConfigList == null || (wifiConfigList != null && wifiConfigList.size() == 0)) {
            wifiConfigList = wifiManager.getConfiguredNetworks();
        }
        for (WifiConfiguration cfg : wifiConfigList) {
            if (priority < cfg.priority) {
                priority = cfg.priority;
            }
            if (wc.SSID.equals(cfg.SSID)) {
                int updateNetworkId = cfg.networkId;
                wifiManager.removeNetwork(updateNetworkId);
                break;
            }
        }
        enableAllNetwork(context, false);
    }

    /**
     * Order matters: Wi-Fi is switched on, every saved network is enabled, the new network is
     * added and enabled alone, and only after 60 s do the others become enabled again.
     */
    public void addWifi(Context context, String ssid, String security, String password) {
        openWifi(context);
        enableNetworks(context);
        switchWifi(ssid, security, password);
        enableAllNetwork(context, true);
    }

    /**
     * Replaces any saved entry for the same SSID with a new configuration whose priority is one
     * above the highest priority seen before the loop stops. For example, with saved priorities in
     * the order 3, 5 (same SSID), 7, the loop stops at 5 and the new priority is 6. enableNetwork
     * with true disables the other saved networks, then the list is saved and the manager
     * reassociates.
     */
    public void switchWifi(String ssid, String security, String password) {
        Log.d(TAG, "yh switchWifi");
        int priority = 0;
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = convertToQuotedString(ssid);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // A null answer leaves the previous cache in use for the loop.
        if (configs != null) {
            wifiConfigList = configs;
        }
        for (WifiConfiguration cfg : wifiConfigList) {
            if (priority < cfg.priority) {
                priority = cfg.priority;
            }
            // Saved entries with a null SSID are skipped, so the comparison cannot throw.
            if (cfg.SSID != null) {
                if (cfg.SSID.equals(wc.SSID)) {
                    int updateNetworkId = cfg.networkId;
                    wifiManager.removeNetwork(updateNetworkId);
                    break;
                }
            }
        }

        wc.priority = priority + 1;
        setupSecurity(wc, security, password);
        int wcgID = wifiManager.addNetwork(wc);
        Log.i(TAG, "add Network returned " + wcgID + "  priority = " + priority);
        boolean b = wifiManager.enableNetwork(wcgID, true);
        Log.i(TAG, "enableNetwork returned " + b);
        wifiManager.saveConfiguration();
        wifiManager.reassociate();
    }

    /**
     * Static so the TimerTask can call it without an instance. Enables each saved network whose
     * status is not ENABLED without disabling others, then saves the configuration.
     */
    public static void enableNetworks(Context mContext) {
        Log.i(TAG, "yh >>>>> wifiManager.enableNetwork");
        if (wifiManager == null) {
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        List<WifiConfiguration> mWifiConfiguration = wifiManager.getConfiguredNetworks();
        if (mWifiConfiguration != null) {
            for (WifiConfiguration cfg : mWifiConfiguration) {
                if (cfg.status != WifiConfiguration.Status.ENABLED) {
                    wifiManager.enableNetwork(cfg.networkId, false);
                }
            }
        }
        wifiManager.saveConfiguration();
    }

    /**
     * Enables the saved network whose quoted SSID matches, alone (the true argument disables the
     * others), writes it back with updateNetwork, then queues re-enabling of all saved networks
     * after 60 s. A null SSID returns before anything is scheduled.
     */
    public static void lockConnectedWifi(Context context, String connectedSSID) {
        if (connectedSSID == null) {
            return;
        }
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = convertToQuotedString(connectedSSID);
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration cfg : wifiConfigList) {
            if (wc.SSID.equals(cfg.SSID)) {
                boolean b = wifiManager.enableNetwork(cfg.networkId, true);
                Log.e(TAG, "enableNetwork returned " + b);
                wifiManager.updateNetwork(cfg);
                break;
            }
        }
        enableAllNetwork(context, true);
    }

    /**
     * Cancels the pending task before scheduling a new one, so only the latest call's run happens.
     * isDelay true waits ENABLE_WIFI_DELAY and false runs at once; either way enableNetworks runs
     * on the timer thread.
     */
    private static void enableAllNetwork(final Context context, boolean isDelay) {
        if (task != null) {
            task.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                enableNetworks(context);
            }
        };
        if (timer == null) {
            timer = new Timer();
        }

        if (isDelay) {
            timer.schedule(task, ENABLE_WIFI_DELAY);
        } else {
            timer.schedule(task, 0);
        }
    }

    private void setupSecurity(WifiConfiguration config, String security, String password) {

        // All five bit sets are cleared first so that flags from a previous setup do not mix with
        // the chosen mode.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // If password is empty, it should be left untouched and WEP will not be
        // used
        if (TextUtils.isEmpty(security)) {
            security = WifiUtil.OPEN;
            Log.w(TAG, "Empty security, assuming open");
        }

        if (security.equals(WifiUtil.WEP)) {
            // WEP network
            if (!TextUtils.isEmpty(password)) {
                // A hex key of a valid WEP length is stored as is; any other text is quoted, e.g.
                // abcde becomes "abcde".
                if (isHexWepKey(password)) {
                    config.wepKeys[0] = password;
                } else {
                    config.wepKeys[0] = convertToQuotedString(password);
                }
            }
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (security.equals(WifiUtil.PSK)) {
            // WPA network
            // WifiConfiguration.wepKeys should be initialized to null, but just
            // in case
            config.wepKeys[0] = null;

            // A passphrase of exactly 64 hex characters is treated as a hex PSK,
            // anything else is passed as a quoted ASCII passphrase.
            if (!TextUtils.isEmpty(password)) {

                if ((password.length() == 64) && isHex(password)) {
                    config.preSharedKey = password;
                } else {
                    config.preSharedKey = convertToQuotedString(password);
                }

            }

            // Only the PSK branch marks the configuration ENABLED.
            config.status = WifiConfiguration.Status.ENABLED;

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        } else if (security.equals(WifiUtil.EAP)) {
            // WPA-EAP and IEEE 802.1X network: only the key management is set
            // here, the password is not used
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        } else if (security.equals(WifiUtil.OPEN)) {
            // Unrecognised security strings fall through every branch and leave all the bit sets
            // cleared.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
    }

    /**
     * @param wepKey string to be tested to see if it represents a hex WEP key
     * @return true if wepKey is in the form of a hex WEP key
     */
    private static boolean isHexWepKey(String wepKey) {
        // Lengths 10, 26 and 58 hex digits give 40-, 104- and 232-bit keys. For example,
        // "0123456789" passes, while "012345678g" fails the hex check.
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }

        return isHex(wepKey);
    }

    /**
     * @param key string to be tested
     * @return true if every character of key is a hex digit
     */
    private static boolean isHex(String key) {
        // Walks from the last character and stops at the first one outside 0-9, A-F or a-f; an
        // empty string returns true.
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps one entry per SSID and security pair, so two access points broadcasting the same SSID
     * with the same security show up once, with the first one's BSSID and level. Each entry gets a
     * network id from a saved configuration whose quoted SSID and derived security match; an
     * exception from one configuration skips only that configuration. If the saved list is null,
     * the result is empty. The returned list is the field itself.
     */
    public List<PeerDevice> getWifiList(List<ScanResult> mWifiList) {
        wifiList.clear();
        tempList.clear();
        wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList != null) {
            for (ScanResult wifi : mWifiList) {
                boolean flag = true;
                for (ScanResult s : tempList) {
                    if (s.SSID.equals(wifi.SSID) && getScanResultSecurity(wifi)
                            .equals(getScanResultSecurity(s))) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    tempList.add(wifi);
                    PeerDevice wifiEntity = new PeerDevice();
                    wifiEntity.setType(2);
                    wifiEntity.setBssid(wifi.BSSID);
                    wifiEntity.setSsid(wifi.SSID);
                    wifiEntity.setDeviceId(wifi.SSID);
                    wifiEntity.setConnected(false);
                    // The raw RSSI is bucketed into 4 levels, 0 to 3.
                    wifiEntity.setLevel(WifiManager.calculateSignalLevel(wifi.level, 4));
                    wifiEntity.setSecurity(getScanResultSecurity(wifi));
                    for (WifiConfiguration cfg : wifiConfigList) {
                        String security = getWifiConfigurationSecurity(cfg);
                        try {
                            if (cfg.SSID.equals(convertToQuotedString(wifi.SSID))
                                    && wifiEntity.getSecurity().equals(security)) {
                                wifiEntity.setNetworkId(cfg.networkId);
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (!wifiList.contains(wifiEntity)) {
                        wifiList.add(wifiEntity);
                    }
                }
            }
        }
        return wifiList;
    }

    public static boolean openWifi(Context context) {
        boolean flag = false;
        if (wifiManager == null) {
            wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
        }
        if (!wifiManager.isWifiEnabled()) {
            isOpenWifi = true;
            flag = wifiManager.setWifiEnabled(true);
        }
        return flag;
    }

    public void startScan(Context context) {

        wifiManager.startScan();
        wifiConfigList = wifiManager.getConfiguredNetworks();
    }

    /**
     * Derives the security of a saved network: a non-empty pre-shared key gives PSK, otherwise a
     * non-empty first WEP key gives WEP, otherwise OPEN; it never returns EAP.
     */
    private String getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {
        if (!TextUtils.isEmpty(wifiConfig.preSharedKey)) {
            return PSK;
        }
        if (!TextUtils.isEmpty(wifiConfig.wepKeys[0])) {
            return WEP;
        }
        return OPEN;
    }

    private String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = {
                WEP, PSK, EAP
        };
        // The loop runs backwards, so EAP is tested before PSK and then WEP. For example,
        // "[WPA2-EAP-CCMP]" gives EAP, "[WPA2-PSK-CCMP][ESS]" gives PSK and "[ESS]" gives Open.
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return OPEN;
    }

    public static String convertToQuotedString(String string) {
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        // add quotes only if not already existing
        int lastPos = string.length() - 1;
        // Quotes are added unless the first and last characters are both quotes: MyNet becomes
        // "MyNet", "MyNet" stays the same, and a single quote character is left as is, since it is
        // both first and last.
        if (lastPos >= 0 && (string.charAt(0) != '"' || string.charAt(lastPos) != '"')) {
            string = "\"" + string + "\"";
        }
        return string;
    }

    public void setOnWifiListener(IOnWifiListener onWifiListener) {
        this.onWifiListener = onWifiListener;
    }

    public interface IOnWifiListener {
        public void wifiScanResult(List<PeerDevice> scanResults);

        public void wifiMessage(String message);
    }

    /**
     * Each colon-separated group is parsed as hex and shifted in 8 bits at a time, then the total
     * is multiplied by 12345678. The long may wrap on overflow, and a negative result is negated.
     * The digits are left-padded with zeros and the last 8 kept. For example, 00:00:00:00:00:01
     * gives 1, then 12345678, so "12345678". A null or empty MAC uses FF:FF:FF:FF:FF:FF; a non-hex
     * group throws NumberFormatException.
     */
    public static String decodeMac1(String mac) {
        if (mac == null || mac.length() <= 0) {
            mac = "FF:FF:FF:FF:FF:FF";
        }
        String macs[] = mac.split(":");
        long result = 0;
        for (int i = 0; i < macs.length; i++) {
            int k = Integer.parseInt(macs[i], 16);
            result = (result << 8) + k;
        }
        result *= 12345678L;
        if (result < 0) {
            result = -result;
        }

        String rs = "000000000000" + Long.toString(result);
        return rs.substring(rs.length() - 8);
    }

    /**
     * Same computation as decodeMac1, but keeps the last 5 digits; for example, 00:00:00:00:00:01
     * gives "45678".
     */
    public static String decodeMac(String mac) {
        if (mac == null || mac.length() <= 0) {
            mac = "FF:FF:FF:FF:FF:FF";
        }
        String macs[] = mac.split(":");
        long result = 0;
        for (int i = 0; i < macs.length; i++) {
            int k = Integer.parseInt(macs[i], 16);
            result = (result << 8) + k;
        }
        result *= 12345678L;
        if (result < 0) {
            result = -result;
        }

        String rs = "000000000000" + Long.toString(result);
        return rs.substring(rs.length() - 5);
    }

    /**
     * Wraps ssid in quotes without checking for existing ones, enables the first saved match alone
     * and returns the manager's result; if nothing matches, it returns false.
     */
    private boolean reconnect(String ssid) {
        Log.d(TAG, "yh reconnect");
        List<WifiConfiguration> configuredNetworks = wifiManager
                .getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            if (("\"" + ssid + "\"").equals(wifiConfiguration.SSID)) {
                boolean flag = wifiManager
                        .enableNetwork(wifiConfiguration.networkId, true);

                return flag;
            }
        }
        return false;
    }
}
