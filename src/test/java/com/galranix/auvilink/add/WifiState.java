package com.galranix.auvilink.add;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SmartConfigDevice;

/**
 * The phone's Wi-Fi as the add screens see it, set through Robolectric's shadows: joined to a
 * network (SSID, connected, gateway 127.0.0.1), off, and the networks a scan finds. Used by the
 * add tests and by the start command's "wifi" action.
 */
public final class WifiState {

    private static final int LOOPBACK = 0x0100007f; // 127.0.0.1 as DhcpInfo holds it

    private WifiState() {
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The phone is on Wi-Fi network ssid. */
    public static void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        wifi().setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(connectivity()).setActiveNetworkInfo(net);
    }

    /** The phone is not on any Wi-Fi network. */
    public static void off() {
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity()).setActiveNetworkInfo(null); // (clears every network)
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }

    /** The networks a Wi-Fi scan finds (WPA2). */
    public static void scan(String... ssids) {
        List<ScanResult> list = new ArrayList<>();
        int i = 0;
        for (String ssid : ssids) {
            list.add(ShadowScanResult.newInstance(ssid, String.format("02:00:00:00:00:%02x", i++),
                    "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        }
        shadowOf(wifi()).setScanResults(list);
    }

    /** Start command: wifi join SSID | wifi off | wifi scan SSID... | wifi smartconfig. */
    public static void action(String[] a) {
        String what = a.length > 1 ? a[1] : "";
        switch (what) {
            case "join":
                join(a[2]);
                break;
            case "off":
                off();
                break;
            case "scan":
                scan(Arrays.copyOfRange(a, 2, a.length));
                break;
            case "smartconfig":
                SmartConfigDevice.listen(120000);
                break;
            default:
                System.out.println("wifi join <ssid> | wifi off | wifi scan <ssid>... | wifi smartconfig"
                        + " (a camera in AP mode listens for SmartConfig for 2 minutes)");
        }
    }
}
