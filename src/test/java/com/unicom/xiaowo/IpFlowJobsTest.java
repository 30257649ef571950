/*
 * Exercises IpFlow's jobs after start: debug mode, getProvince, getFlowInfo, setProxy, setInfo and
 * refresh, each called on the singleton against CarrierServers. Most tests first run a start and
 * wait for its result, because the jobs work from what start stored. answerOf runs one job and
 * waits for its first result. codeWhileTheApiFails switches the API server to down, or to
 * answering with a page, around one job and restores it afterwards. The codes checked are 0 for
 * success, 1013 for no server, 1014 for a refusal and 9999 for an empty or unreadable answer.
 */
package com.unicom.xiaowo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.CarrierServers;

@RunWith(RobolectricTestRunner.class)
public class IpFlowJobsTest {

    private CarrierServers servers;

    @Before
    public void setUp() {
        // Servers first, then the SDK reset, so each test starts from a new process's state
        // against running servers.
        servers = Hosted.servers();
        Hosted.freshSdk();
    }

    private IpFlow sdk() {
        return IpFlow.getInstance();
    }

    @Test
    public void debugModeIsStoredResetsTheSessionAndTurnsOnDebugLogging() {
        assertEquals(0, sdk().getDebugMode(Hosted.app()));
        ConfigStore store = new ConfigStore(Hosted.app());
        store.setCpid(CarrierServers.APP.cpid);
        store.setIdKey("key");

        // Switching to 1 also empties the cpid and idKey seeded just above, and makes
        // WoLog.logDebug write under the tag WoProxy.
        sdk().setDebugMode(Hosted.app(), 1);
        assertEquals(1, sdk().getDebugMode(Hosted.app()));
        assertEquals("", store.getCpid());
        assertEquals("", store.getIdKey());
        WoLog.logDebug("debug line");
        assertTrue(ShadowLog.getLogsForTag("WoProxy").stream().anyMatch(l -> l.msg.equals("debug line")));

        sdk().setDebugMode(Hosted.app(), 0);
        // Clearing drops the earlier line, so an empty tag log proves mode 0 stopped debug output.
        ShadowLog.clear();
        WoLog.logDebug("debug line");
        assertTrue(ShadowLog.getLogsForTag("WoProxy").isEmpty());
    }

    /** The results of a job once it has answered. */
    private static Hosted.Results answerOf(Consumer<Hosted.Results> job) {
        Hosted.Results results = new Hosted.Results();
        // The job gets this Results as its SdkResult; await then idles the looper for up to 20 s
        // until the first code arrives.
        job.accept(results);
        Hosted.await(results::any);
        return results;
    }

    /** The code a job reports while the API server is down, or else answers with a page in place of its JSON. */
    private int codeWhileTheApiFails(boolean down, Consumer<Hosted.Results> job) throws Exception {
        // With down=true the API server is off. With down=false it stays up but answers with a
        // page instead of JSON.
        servers.setApiUp(!down);
        servers.apiAnswersWithPage = !down;
        try {
            // Only the last code is returned. The finally block restores the server even if the
            // wait times out.
            return answerOf(job).last();
        } finally {
            servers.setApiUp(true);
            servers.apiAnswersWithPage = false;
        }
    }

    @Test
    public void provinceComesFromTheSubscribersDataConnection() throws Exception {
        Hosted.Results init = Hosted.start(CarrierServers.ORDERED.imsi, false);
        Hosted.await(init::any);

        Hosted.Results results = answerOf(sdk()::getProvince);
        assertEquals(0, results.last());
        JSONObject answer = new JSONObject(results.messages.get(0));
        // The answer is JSON with the province under data, and it must equal the subscriber's
        // province as the servers know it.
        assertEquals(CarrierServers.ORDERED.province, answer.getJSONObject("data").getString("province"));
    }

    @Test
    public void provinceErrorsAre1014ForARefusal1013WithNoServerAnd9999ForAnEmptyOrUnreadableAnswer() throws Exception {
        Hosted.Results init = Hosted.start(CarrierServers.ORDERED.imsi, false);
        Hosted.await(init::any);
        String previous = servers.network.remove("127.0.0.1");
        try {
            assertEquals(1014, answerOf(sdk()::getProvince).last());
        } finally {
            servers.network.put("127.0.0.1", previous);
        }

        assertEquals(1013, codeWhileTheApiFails(true, sdk()::getProvince));

        // An appid the servers don't know gives an empty answer, which is reported as 9999.
        new ConfigStore(Hosted.app()).setAppid("9000000009");
        assertEquals(9999, answerOf(sdk()::getProvince).last());

        // A page in place of JSON is also reported as 9999.
        assertEquals(9999, codeWhileTheApiFails(false, sdk()::getProvince));
    }

    @Test
    public void flowInfoGivesTheSubscribersTraffic() throws Exception {
        Hosted.Results init = Hosted.start(CarrierServers.ORDERED.imsi, false);
        Hosted.await(init::any);

        Hosted.Results results = answerOf(sdk()::getFlowInfo);
        assertEquals(0, results.last());
        JSONObject data = new JSONObject(results.messages.get(0)).getJSONObject("data");
        assertEquals(CarrierServers.ORDERED.trafficTotal, data.getLong("total"));
        // remain is total minus used; for example, 4096 total and 1024 used give 3072.
        assertEquals(CarrierServers.ORDERED.trafficTotal - CarrierServers.ORDERED.trafficUsed, data.getLong("remain"));
    }

    @Test
    public void flowInfoErrorsAre1014ForAnUnknownPhone1013WithNoServerAnd9999ForAnUnreadableAnswer() throws Exception {
        Hosted.Results init = Hosted.start(CarrierServers.ORDERED.imsi, false);
        Hosted.await(init::any);
        ConfigStore store = new ConfigStore(Hosted.app());
        // An encrypted phone the servers don't know makes the traffic lookup refuse, which gives
        // 1014.
        store.setPhoneNumEncry("unknown");
        assertEquals(1014, answerOf(sdk()::getFlowInfo).last());

        assertEquals(1013, codeWhileTheApiFails(true, sdk()::getFlowInfo));

        assertEquals(9999, codeWhileTheApiFails(false, sdk()::getFlowInfo));
    }

    @Test
    public void setProxyReconnectsOnlyAfterASuccessfulManualInit() {
        Hosted.Results init = Hosted.startActivated(CarrierServers.ORDERED, false);
        assertEquals(0, init.last());
        // Both counts are taken after the manual start has settled, so any later change comes from
        // setProxy alone.
        int connections = servers.gatewayLines.size();
        int reported = init.codes.size();

        sdk().setProxy(Hosted.app());
        Hosted.await(() -> servers.gatewayLines.size() > connections);
        // setProxy opens a new gateway connection but reports nothing to the start's callback.
        assertEquals(reported, init.codes.size());

        // InitJobTest shows that a start with this IMSI, of another carrier, ends with 1002.
        Hosted.Results refused = Hosted.start("460021234500009", false);
        Hosted.await(refused::any);
        int after = servers.gatewayLines.size();
        sdk().setProxy(Hosted.app());
        // The condition is already true, so this only idles the main looper once before counting.
        Hosted.await(() -> true);
        assertEquals(after, servers.gatewayLines.size());
    }

    private static int tags(String userAgent) {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one is the number of "
        // Dnion(" tags. For example, "UA Dnion(x)" splits into 2 pieces, giving 1.
        return userAgent.split(" Dnion\\(", -1).length - 1;
    }

    @Test
    public void setInfoTagsTheUserAgentOnceAndRemovesTheTagWithoutAuth() {
        Hosted.Results init = Hosted.startActivated(CarrierServers.ORDERED, false);
        assertEquals(0, init.last());
        WebView view = new WebView(Hosted.app());
        String plain = view.getSettings().getUserAgentString();

        sdk().setInfo(view);
        String first = view.getSettings().getUserAgentString();
        assertEquals(1, tags(first));
        assertTrue(first.contains("appid=" + CarrierServers.APP.appid + "&"));
        // The tag carries the app's appid and the pid of the subscriber's order, P100.
        assertTrue(first.contains("&pid=P100&"));
        sdk().setInfo(view);
        String second = view.getSettings().getUserAgentString();
        assertEquals(1, tags(second));
        // There is still exactly one tag, but a different one: the old tag is replaced, and the
        // new random part makes the text differ.
        assertFalse(first.equals(second));

        Hosted.Results refused = Hosted.start("460021234500009", false);
        Hosted.await(refused::any);
        sdk().setInfo(view);
        // After a start that fails, setInfo removes the tag and restores the user agent to what it
        // was before any tagging.
        assertEquals(plain, view.getSettings().getUserAgentString());
    }

    @Test
    public void refreshRetagsRegisteredWebViewsAndRenewsAnOldToken() {
        Hosted.Results init = Hosted.startActivated(CarrierServers.ORDERED, false);
        assertEquals(0, init.last());
        WebView view = new WebView(Hosted.app());
        sdk().setInfo(view);
        String tagged = view.getSettings().getUserAgentString();

        // refresh with 0 retags the WebViews already passed to setInfo, here view, and does so off
        // the calling thread. The test therefore waits for the user agent to change.
        sdk().refresh(Hosted.app(), 0);
        Hosted.await(() -> !tagged.equals(view.getSettings().getUserAgentString()));
        assertEquals(1, tags(view.getSettings().getUserAgentString()));
        sdk().refresh(Hosted.app(), 1);

        ConfigStore store = new ConfigStore(Hosted.app());
        // 16 days back, computed in long milliseconds: 16 × 86,400,000 = 1,382,400,000.
        long old = System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000;
        store.setLastGetTokenTime(old);
        int checks = java.util.Collections.frequency(servers.apiCalls, "chkUser.do");
        sdk().refresh(Hosted.app(), 0);
        // The stored time moving more than 1 s past old shows that the token was fetched again.
        Hosted.await(() -> store.getLastGetTokenTime() > old + 1000);
        sdk().refresh(Hosted.app(), 1);
        // Exactly one more chkUser.do call shows that renewing the old token checks the user once.
        assertEquals(checks + 1, java.util.Collections.frequency(servers.apiCalls, "chkUser.do"));
    }
}
