package com.galranix.auvilink.mynetwork;

import android.content.Context;

import com.galranix.auvilink.vscam.R;

/**
 * The target of one request: getOpt() is the complete URL the body is posted to.
 */
public class ServerInterfaceDefinition {

    private final String opt;

    public ServerInterfaceDefinition(String opt) {
        this.opt = opt;
    }

    /**
     * An account-server interface: the path under the setting api_base_url.
     */
    public static ServerInterfaceDefinition api(Context context, String path) {
        return new ServerInterfaceDefinition(
                context.getApplicationContext().getString(R.string.api_base_url) + path);
    }

    /**
     * An event-host interface ("http://ip/ipc"): a host without a port gets the setting
     * api_event_port.
     */
    public static ServerInterfaceDefinition event(Context context, String url) {
        String port = context.getApplicationContext().getString(R.string.api_event_port);
        int hostStart = url.indexOf("://") + 3;
        int hostEnd = url.indexOf('/', hostStart);
        if (hostEnd < 0) {
            hostEnd = url.length();
        }
        if (url.substring(hostStart, hostEnd).indexOf(':') < 0) {
            url = url.substring(0, hostEnd) + ":" + port + url.substring(hostEnd);
        }
        return new ServerInterfaceDefinition(url);
    }

    public String getOpt() {
        return opt;
    }
}
