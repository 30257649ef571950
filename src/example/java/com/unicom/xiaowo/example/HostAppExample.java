/*
 * Drives the SDK through one whole session the way a host app would, and prints every result
 * instead of asserting it. run starts CarrierServers, builds a resumed Activity and calls start.
 * It answers the shown page through the WebViewLogic bridge, then runs getProvince, getFlowInfo,
 * setProxy and show in that order, each only after the previous job has answered. Printer collects
 * one job's results. waitFor idles the paused main looper until a Printer has the wanted count,
 * because the SDK's work posted to that looper runs only when the test idles it.
 */
package com.unicom.xiaowo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unicom.xiaowo.IpFlow;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ui.WebViewLogic;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.CarrierServers;

/**
 * An example host app: it starts the SDK for a subscriber that the stand-ins know, lets the
 * activation page answer, then asks for the province and the traffic, connects the proxy again and
 * shows the service page, printing each result. Robolectric is the Android host; the stand-ins in
 * stubs/ are the carrier's servers. Run with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /** Prints each result of one job, and counts them. */
    private static final class Printer implements SdkResult {
        final String job;
        /**
         * Atomic because onResult may run on a thread other than the one polling the count in
         * waitFor.
         */
        final AtomicInteger count = new AtomicInteger();

        Printer(String job) {
            this.job = job;
        }

        @Override
        public void onResult(int status, String resultMsg) {
            System.out.println(job + ": " + status + " " + resultMsg);
            count.incrementAndGet();
        }
    }

    /** Lets the main looper run while the SDK's worker threads talk to the servers. */
    private static void waitFor(Printer printer, int count) throws InterruptedException {
        // At most 500 rounds of about 20 ms each, roughly 10 s in total. If the count is never
        // reached it returns without failing, so a missing result shows up only as missing output.
        for (int i = 0; i < 500 && printer.count.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final answer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        CarrierServers servers = CarrierServers.start();
        CarrierServers.Subscriber subscriber = CarrierServers.ORDERED;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        IpFlow ipFlow = IpFlow.getInstance();

        Printer start = new Printer("start");
        ipFlow.start(activity, CarrierServers.APP.cpid, CarrierServers.APP.appid, CarrierServers.APP.key,
                subscriber.imsi, false, start);
        // InitJobTest expects this first result to be 1005 for this subscriber, with the
        // activation page as the next page.
        waitFor(start, 1);

        // the service page (here the activation page) reports back through the bridge, as its
        // JavaScript would
        ipFlow.show(activity);
        ShadowWebView page = shadowOf(findWebView());
        System.out.println("page: " + page.getLastLoadedUrl());
        ((WebViewLogic) page.getJavascriptInterface("xiaowo")).WOSDKJsCallBack(2, 0, subscriber.phone, subscriber.idKey);
        waitFor(start, 2);

        Printer province = new Printer("getProvince");
        ipFlow.getProvince(province);
        waitFor(province, 1);
        Printer flow = new Printer("getFlowInfo");
        ipFlow.getFlowInfo(flow);
        waitFor(flow, 1);

        // Counted before setProxy so the printout shows whether it opened a new gateway
        // connection. IpFlowJobsTest expects one more connection only after a successful manual
        // start.
        int connections = servers.gatewayLines.size();
        ipFlow.setProxy(activity);
        // setProxy reports no result, so a fixed 200 ms sleep gives its connection time to reach
        // the gateway.
        Thread.sleep(200);
        System.out.println("setProxy: gateway connections " + connections + " -> " + servers.gatewayLines.size());

        ipFlow.show(activity);
        System.out.println("show: " + shadowOf(findWebView()).getLastLoadedUrl());
    }

    private static android.webkit.WebView findWebView() {
        // Relies on the latest dialog's layout: the content view's first child is a container, and
        // that container's first child is the WebView. A different layout fails here with a cast
        // or null error.
        android.view.ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        android.view.ViewGroup container = (android.view.ViewGroup) content.getChildAt(0);
        return (android.webkit.WebView) container.getChildAt(0);
    }
}
