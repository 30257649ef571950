/*
 * Resolves the host name with InetAddress.getByName on whichever thread runs the task, so the call
 * blocks that thread. It passes the address text to the callback. If the lookup throws
 * UnknownHostException, the callback receives an empty string instead.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;

class HostResolveTask implements Runnable {
    final IpFlowSys owner;
    final StringCallback stringCallback;
    final String host;

    HostResolveTask(IpFlowSys ipFlowSys, String host, StringCallback callback) {
        owner = ipFlowSys;
        this.host = host;
        stringCallback = callback;
    }

    @Override
    public void run() {
        InetAddress inetAddress = null;
        String ipAddress = "";
        try {
            inetAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (inetAddress != null) {
            ipAddress = inetAddress.getHostAddress();
        }
        // Reached on both success and lookup failure, so the callback runs exactly once per run.
        stringCallback.onStringReady(ipAddress);
    }
}
