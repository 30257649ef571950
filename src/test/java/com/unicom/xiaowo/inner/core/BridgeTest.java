/*
 * Calls WebViewLogic.WOSDKJsCallBack directly, as a service page's JavaScript does. It checks what
 * each action does to ConfigStore, to IpFlowSys.serviceUrl and to the start's callback. The
 * actions used are 0 for ordered, 1 for unsubscribed and 3 for query; action 2 appears only in the
 * last test. Each test first runs a start so the bridge has a session, and the last test shows
 * that without one the bridge stores nothing.
 */
package com.unicom.xiaowo.inner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unicom.xiaowo.Hosted;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ui.WebViewLogic;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CarrierServers;

/** The service pages' JavaScript bridge, called as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private CarrierServers servers;

    @Before
    public void setUp() {
        servers = Hosted.servers();
        Hosted.freshSdk();
    }

    private static WebViewLogic bridge() {
        return new WebViewLogic(Hosted.app());
    }

    @Test
    public void orderedOnThePageStoresANewIdKeyAndInitsAgain() {
        // A new subscriber with no orders yet, added to the servers so that start finds it.
        CarrierServers.Subscriber s = new CarrierServers.Subscriber("460011234500004", "18600000004", "Beijing",
                null, 4096, 0);
        servers.subscribers.add(s);
        Hosted.Results results = Hosted.start(s.imsi, false);
        Hosted.await(results::any);
        // With no order, the start gives 1004 and serviceUrl points to the order page.
        assertEquals(1004, results.last());
        assertTrue(IpFlowSys.getInstance().serviceUrl.contains("/order.html?"));

        // The order is added on the server side before the page reports it, so the start that
        // follows finds it and gives 0.
        s.orders.add("P100");
        bridge().WOSDKJsCallBack(0, 0, s.phone, "");
        Hosted.await(() -> results.codes.size() > 1);
        assertEquals(0, (int) results.codes.get(1));
        String idKey = new ConfigStore(Hosted.app()).getIdKey();
        assertFalse(idKey.isEmpty());
        // The idKey stored after the new start is the one the servers hold for this subscriber.
        assertEquals(s.idKey, idKey);
    }

    @Test
    public void unsubscribedOnThePageIsRememberedWithoutAskingAgain() {
        CarrierServers.Subscriber s = CarrierServers.ORDERED;
        Hosted.Results results = Hosted.startActivated(s, false);
        assertEquals(0, results.last());
        // Counted after the manual start, so the final check shows that action 1 asked the servers
        // for no order info.
        int orderQueries = Collections.frequency(servers.apiCalls, "getUserFlowInfo.do");

        bridge().WOSDKJsCallBack(1, 0, s.phone, "");
        // Stops at a third code or at any non-zero last code, whichever comes first.
        Hosted.await(() -> results.codes.size() > 2 || results.last() != 0);
        assertEquals(1004, results.last());
        ConfigStore store = new ConfigStore(Hosted.app());
        assertEquals("no_order_info", store.getFlowOrder());
        // Action 1 both marks the order as absent and clears the idKey.
        assertEquals("", store.getIdKey());
        assertEquals(orderQueries, Collections.frequency(servers.apiCalls, "getUserFlowInfo.do"));
    }

    @Test
    public void queryRebuildsTheQueryPageOrAfterATimeoutRestartsTheOrderCheck() throws Exception {
        Hosted.Results results = Hosted.start(CarrierServers.ORDERED.imsi, false);
        Hosted.await(results::any);
        // Without a stored idKey the ORDERED subscriber is sent to the activation page.
        assertTrue(IpFlowSys.getInstance().serviceUrl.contains("/active.html?"));
        bridge().WOSDKJsCallBack(3, 0, CarrierServers.ORDERED.phone, "");
        // Action 3 rebuilds the URL synchronously, so no wait is needed before checking for the
        // query page.
        assertTrue(IpFlowSys.getInstance().serviceUrl.contains("/flowquery.html?"));

        // a query page shown after the order check timed out (1013) carries timeout=1
        Hosted.freshSdk();
        CarrierServers.Subscriber s = CarrierServers.ORDERED;
        // The cached start with the API down ends with 1013 after its retries.
        Hosted.Results timedOut = Hosted.startWithApiDown(servers, s);
        assertEquals(1013, timedOut.last());
        assertTrue(IpFlowSys.getInstance().serviceUrl.contains("&timeout=1"));
        int checks = Collections.frequency(servers.apiCalls, "chkUser.do");
        bridge().WOSDKJsCallBack(3, 0, s.phone, "");
        // After a timeout, action 3 asks chkUser.do again, and the start callback receives a
        // second result, 0.
        Hosted.await(() -> Collections.frequency(servers.apiCalls, "chkUser.do") > checks
                && timedOut.codes.size() > 1);
        assertEquals(0, timedOut.last());
    }

    @Test
    public void beforeAnyInitTheBridgeStoresNothing() {
        // Action 2 is sent with a real phone and idKey, yet nothing is stored because no start
        // ran.
        bridge().WOSDKJsCallBack(2, 0, CarrierServers.ORDERED.phone, CarrierServers.ORDERED.idKey);
        ConfigStore store = new ConfigStore(Hosted.app());
        assertEquals("", store.getIdKey());
        assertEquals("", store.getPhoneNumNotEncry());
    }
}
