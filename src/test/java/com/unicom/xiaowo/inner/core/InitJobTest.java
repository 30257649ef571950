/*
 * Checks the outcomes of IpFlow.start against CarrierServers. It looks at the status code the host
 * gets, the service page serviceUrl points to, what is cached in ConfigStore, whether the proxy
 * connects to the gateway, and which log events reach the servers. The codes asserted are 0 for
 * proxy started, 1002 for an IMSI of another carrier, 1003 for no phone number, 1005 for
 * activation needed, 1013 for the auth server down or unreadable, 1015 for no usable plan, and
 * 1016 for autoStart with proxies stored. Server switches are restored in finally so the next test
 * finds the servers up.
 */
package com.unicom.xiaowo.inner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.unicom.xiaowo.Hosted;
import com.unicom.xiaowo.IpFlow;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ui.WebViewLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;

import stubs.CarrierServers;

@RunWith(RobolectricTestRunner.class)
public class InitJobTest {

    private CarrierServers servers;

    @Before
    public void setUp() {
        servers = Hosted.servers();
        Hosted.freshSdk();
    }

    private static String serviceUrl() {
        // The page the SDK would show next, read from the IpFlowSys singleton after the start
        // settles.
        return IpFlowSys.getInstance().serviceUrl;
    }

    @Test
    public void activatedSubscriberWithAnOrderGetsTheProxyStarted() throws Exception {
        CarrierServers.Subscriber s = CarrierServers.ORDERED;
        Hosted.Results results = Hosted.start(s.imsi, false);
        Hosted.await(results::any);
        // Without a stored idKey, even a subscriber with an order must activate first: 1005 and
        // the activation page.
        assertEquals(1005, results.last());
        assertTrue(serviceUrl().contains("/active.html?"));

        int connections = servers.gatewayLines.size();
        int seen = servers.events.size();
        new WebViewLogic(Hosted.app()).WOSDKJsCallBack(2, 0, s.phone, s.idKey);
        // Waits for both the second result and a new gateway line, because the proxy connects on a
        // worker thread.
        Hosted.await(() -> results.codes.size() > 1 && servers.gatewayLines.size() > connections);
        assertEquals(0, (int) results.codes.get(1));
        assertFalse(results.codes.contains(9998));
        // The first line the gateway reads on the new connection begins with "xiaowo ".
        assertTrue(servers.gatewayLines.get(connections).startsWith("xiaowo "));
        // After activation the next page is the query page for this phone, with spid set to the
        // cpid.
        assertTrue(serviceUrl(), serviceUrl().contains("/flowquery.html?phoneNumber=" + s.phone)
                && serviceUrl().contains("spid=" + CarrierServers.APP.cpid + "&appid=" + CarrierServers.APP.appid));

        // the proxy's event: type 99, the result, the proxy value (0, start) and start result, the phone
        Hosted.await(() -> proxyEvents(seen).size() > 0);
        // Only the first matching event is checked; a later proxy start would add more.
        JSONObject event = proxyEvents(seen).get(0);
        assertEquals("WoFlowReauth", event.getString("name"));
        assertEquals("0", event.getString("isSuccess"));
        assertEquals("0", event.getString("ext4"));
        assertEquals(s.phone, event.getString("ext5"));
        assertEquals("false", event.getString("isAutoLogin"));
    }

    /** The events of the given type received since the given count of events that match. */
    private List<JSONObject> eventsSince(int seen, String type, Predicate<JSONObject> match) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Server threads append to events, so the scan runs under its lock. subList from seen
        // skips events from earlier steps.
        synchronized (servers.events) {
            for (String[] e : servers.events.subList(seen, servers.events.size())) {
                try {
                    // Each entry is a pair: e[0] is the log type and e[1] is the event JSON.
                    JSONObject event = new JSONObject(e[1]);
                    if (type.equals(e[0]) && match.test(event)) {
                        found.add(event);
                    }
                } catch (JSONException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
        return found;
    }

    /** The proxy start events received since the given count of events. */
    private List<JSONObject> proxyEvents(int seen) {
        return eventsSince(seen, "woflow0024",
                e -> "99".equals(e.optString("ext2")) && "0".equals(e.optString("ext3")));
    }

    @Test
    public void imsiOfAnotherCarrierFromTheTelephonyManagerIsRefusedAndOneItWithholdsIsLeftOut() {
        TelephonyManager telephony = Hosted.app().getSystemService(TelephonyManager.class);
        // the device's default data SIM
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        // Subscription 1 answers with this same TelephonyManager, so the IMSI set next is the one
        // read for the data SIM.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(telephony).setSubscriberId("460021234500009");
        Hosted.Results results = new Hosted.Results();
        // The overload without an IMSI leaves the SDK to obtain it from the device.
        IpFlow.getInstance().start(Hosted.app(), CarrierServers.APP.cpid, CarrierServers.APP.appid,
                CarrierServers.APP.key, false, results);
        Hosted.await(results::any);
        // This IMSI belongs to another carrier, so the start ends with 1002.
        assertEquals(1002, results.last());

        // without the phone-state right the SIM's IMSI can't be read, so the number is looked up
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // freshSdk forgets the first start, but the revoked right on the shadow remains.
        Hosted.freshSdk();
        Hosted.Results withheld = new Hosted.Results();
        IpFlow.getInstance().start(Hosted.app(), CarrierServers.APP.cpid, CarrierServers.APP.appid,
                CarrierServers.APP.key, false, withheld);
        Hosted.await(withheld::any);
        // The phone comes back as ORDERED's through the lookup, and the start asks for activation
        // with 1005.
        assertEquals(1005, withheld.last());
        assertEquals(CarrierServers.ORDERED.phone, new ConfigStore(Hosted.app()).getPhoneNumNotEncry());
    }

    @Test
    public void numberThatNoServerGivesIs1003() throws Exception {
        // With both the registration and the API server off, no source gives a phone number.
        servers.registrationUp = false;
        servers.setApiUp(false);
        try {
            Hosted.Results results = Hosted.start(CarrierServers.ORDERED.imsi, false);
            Hosted.await(results::any);
            assertEquals(1003, results.last());
            // The order page then carries an empty phoneNumber.
            assertTrue(serviceUrl().contains("/order.html?phoneNumber=&"));
        } finally {
            servers.setApiUp(true);
            servers.registrationUp = true;
        }
    }

    @Test
    public void changedSimNeedsActivationAndIsLogged() throws Exception {
        // Events from before this test are skipped by counting them first.
        int seen = servers.events.size();
        Hosted.Results first = Hosted.start(CarrierServers.ORDERED.imsi, false);
        Hosted.await(first::any);

        // A second start with a different IMSI, made after the first start stored its state.
        Hosted.Results results = Hosted.start(CarrierServers.UNORDERED.imsi, false);
        Hosted.await(results::any);
        assertEquals(1005, results.last());
        assertTrue(serviceUrl().contains("/active.html?"));

        // each start logs its IMSI; the first start's events may still arrive after the second's
        Hosted.await(() -> eventsSince(seen, "woflow0021", e -> true).size() >= 2
                && eventsSince(seen, "woflow0025", e -> "2".equals(e.optString("ext1"))).size() > 0);
        assertEquals("WoFlowGetImsi", eventsSince(seen, "woflow0021", e -> true).get(1).getString("name"));
        JSONObject event = eventsSince(seen, "woflow0025", e -> "2".equals(e.optString("ext1"))).get(0);
        assertEquals("WoFlowNeedActive", event.getString("name"));
        assertEquals("false", event.getString("isAutoLogin"));
        // The NeedActive event carries the first start's IMSI, not the new one, together with the
        // cpid.
        assertEquals(CarrierServers.ORDERED.imsi, event.getString("imsi"));
        assertEquals(CarrierServers.APP.cpid, event.getString("cpid"));
        assertFalse(event.has("ext6"));
    }

    @Test
    public void noOrderWithoutAUsablePlanGives1015AndTheOrderPage() {
        Hosted.Results results = Hosted.start(CarrierServers.NO_PLAN.imsi, false);
        Hosted.await(results::any);
        assertEquals(1015, results.last());
        assertTrue(serviceUrl().contains("/order.html?phoneNumber=" + CarrierServers.NO_PLAN.phone));
        // no_order_info is cached as the flow order.
        assertEquals("no_order_info", new ConfigStore(Hosted.app()).getFlowOrder());
    }

    @Test
    public void numberComesFromTheRegistrationAgainAfterItWasBusy() {
        // the data connection stands for another subscriber, so only the registration gives this number
        CarrierServers.Subscriber s = CarrierServers.UNORDERED;
        ConfigStore store = new ConfigStore(Hosted.app());
        // With registration off, the number comes from the data connection, which the servers tie
        // to ORDERED.
        servers.registrationUp = false;
        try {
            // Two rounds, each with a fresh SDK and no stored phone. Both must still take
            // ORDERED's number from the data connection.
            for (int i = 0; i < 2; i++) { // as many connections as the client keeps to one host
                Hosted.freshSdk();
                store.setPhoneNumNotEncry("");
                Hosted.Results busy = Hosted.start(s.imsi, false);
                Hosted.await(busy::any);
                assertEquals(CarrierServers.ORDERED.phone, store.getPhoneNumNotEncry());
            }
        } finally {
            servers.registrationUp = true;
        }
        Hosted.freshSdk();
        store.setPhoneNumNotEncry("");
        Hosted.Results results = Hosted.start(s.imsi, false);
        Hosted.await(results::any);
        // With registration back on, this start must get UNORDERED's own number even after the two
        // busy rounds.
        assertEquals(s.phone, store.getPhoneNumNotEncry());
    }

    @Test
    public void authServerDownOrUnreadableIsRetriedThenGives1013() throws Exception {
        Hosted.Results results = Hosted.startWithApiDown(servers, CarrierServers.ORDERED);
        assertEquals(1013, results.last());
        // Three retries 3 s apart need at least 9 simulated seconds from runClockUntil.
        assertTrue("retried three times, 3 s apart", results.waited() >= 9);

        Hosted.freshSdk();
        servers.apiAnswersWithPage = true;
        try {
            // An API answering with a page instead of JSON also ends with 1013.
            Hosted.Results unreadable = Hosted.startCached(CarrierServers.ORDERED);
            assertEquals(1013, unreadable.last());
        } finally {
            servers.apiAnswersWithPage = false;
        }
    }

    @Test
    public void autoStartStoresTheProxiesWithoutStartingOne() {
        int connections = servers.gatewayLines.size();
        Hosted.Results results = Hosted.startActivated(CarrierServers.ORDERED, true);
        ConfigStore store = new ConfigStore(Hosted.app());
        // With autoStart, the start reports 1016 instead of starting the proxy.
        assertEquals(1016, results.last());
        // The proxy lists are stored after 1016 is reported, so the test waits for the HTTP list.
        Hosted.await(() -> !store.getHttpInfo().isEmpty());
        assertTrue(store.getTcpInfo().startsWith("127.0.0.1:"));
        // No gateway connection was opened.
        assertEquals(connections, servers.gatewayLines.size());
    }

    @Test
    public void serverListThatCannotBeFetchedOrReadAfterAutoStartIsRetriedThenReported() throws Exception {
        for (boolean down : new boolean[]{true, false}) {
            Hosted.freshSdk();
            new ConfigStore(Hosted.app()).setIdKey(CarrierServers.ORDERED.idKey);
            // On 1016 this Results turns the API off or switches it to a page. Auth has therefore
            // already succeeded, and only the later server-list fetch fails. The switch runs on
            // whichever thread reports 1016.
            Hosted.Results results = new Hosted.Results() {
                @Override
                public synchronized void onResult(int status, String resultMsg) {
                    super.onResult(status, resultMsg);
                    if (status == 1016) {
                        try {
                            servers.setApiUp(!down);
                            servers.apiAnswersWithPage = !down;
                        } catch (IOException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            };
            IpFlow.getInstance().start(Hosted.app(), CarrierServers.APP.cpid, CarrierServers.APP.appid,
                    CarrierServers.APP.key, CarrierServers.ORDERED.imsi, true, results);
            try {
                Hosted.await(results::any);
                assertEquals(1016, results.last());
                // Advancing the clock lets the fetch's delayed retries run until a second code
                // arrives.
                Hosted.runClockUntil(() -> results.codes.size() >= 2);
            } finally {
                servers.setApiUp(true);
                servers.apiAnswersWithPage = false;
            }
            // Exactly two codes: the retries report nothing and end in a single 1013.
            assertEquals(Arrays.asList(1016, 1013), results.codes);
        }
    }
}
