/*
 * Shared setup for the Robolectric tests. freshSdk clears the SDK's static state by reflection.
 * The start helpers call IpFlow.start with the app CarrierServers knows and a Results collector.
 * await and runClockUntil drive the paused main looper while server threads answer. Tests call
 * servers() and then freshSdk in setUp, then a start helper, then wait on the returned Results.
 * What is seeded into ConfigStore beforehand decides the start path: nothing stored, a stored
 * idKey, or a cached phone, idKey and order.
 */
package com.unicom.xiaowo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.unicom.xiaowo.inner.core.IpFlowSys;
import com.unicom.xiaowo.inner.ipflow.config.AppConfig;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.proxy.WebViewProxy;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.CarrierServers;

/** Test helpers: the host app's context, the stand-ins, and waiting for worker threads. */
public final class Hosted {

    private Hosted() {
    }

    public static CarrierServers servers() {
        try {
            return CarrierServers.start();
        } catch (Exception e) {
            throw new AssertionError("stand-ins did not start", e);
        }
    }

    /**
     * Forgets the SDK's singletons and static state left by an earlier test, as a new process
     * would start.
     */
    public static void freshSdk() {
        try {
            // These names must match private statics of IpFlow, IpFlowSys and WebViewProxy. If one
            // is renamed, getDeclaredField throws NoSuchFieldException, which is reported as an
            // AssertionError.
            reset(IpFlow.class, "m_cInstance", null);
            reset(IpFlow.class, "m_cIpFlowSys", null);
            reset(IpFlowSys.class, "instance", null);
            reset(IpFlowSys.class, "handler", null);
            reset(WebViewProxy.class, "handler", null);
            reset(WebViewProxy.class, "authInfo", null);
            // webViews gets an empty map rather than null, unlike the other fields reset here.
            reset(WebViewProxy.class, "webViews", new HashMap());
            // The gateway host and ports from an earlier auth are cleared so no test begins with
            // another test's values.
            AppConfig.downloadHost = "";
            AppConfig.portPrimary = "";
            AppConfig.portSecondary = "";
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void reset(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // All fields reset here are static, so the target object is null.
        f.set(null, value);
    }

    /** Starts the SDK as a host app does, with the app the stand-ins know. */
    public static Results start(String imsi, boolean autoStart) {
        // Returns at once; the SDK fills results later, so callers must wait on it.
        Results results = new Results();
        IpFlow.getInstance().start(app(), CarrierServers.APP.cpid, CarrierServers.APP.appid, CarrierServers.APP.key,
                imsi, autoStart, results);
        return results;
    }

    /**
     * Starts the SDK for a subscriber whose app was activated before (its idKey stored), and waits
     * until the session settles: in manual mode the proxy is started twice, once on the gateway's
     * address and once on the stored server list, and each start reports its result.
     */
    public static Results startActivated(CarrierServers.Subscriber s, boolean autoStart) {
        // Stored before start so the session takes the activated path instead of asking for
        // activation.
        new ConfigStore(app()).setIdKey(s.idKey);
        CarrierServers servers = servers();
        int lines = servers.gatewayLines.size();
        Results results = start(s.imsi, autoStart);
        // With autoStart, the start reports 1016 and starts no proxy, so any result is enough. In
        // manual mode the wait needs two codes and two new gateway lines, counted from the lines
        // seen before start.
        await(() -> autoStart ? results.any() : results.codes.size() >= 2 && servers.gatewayLines.size() >= lines + 2);
        return results;
    }

    /** As startCached, with the API server down. */
    public static Results startWithApiDown(CarrierServers servers, CarrierServers.Subscriber s) throws Exception {
        // The API is restored in finally even when the start throws, so later tests find it up.
        servers.setApiUp(false);
        try {
            return startCached(s);
        } finally {
            servers.setApiUp(true);
        }
    }

    /**
     * Starts the SDK for a subscriber whose phone, idKey and order an earlier session cached, and
     * runs the main looper's clock on until a result arrives.
     * @return the results and the simulated seconds waited
     */
    public static Results startCached(CarrierServers.Subscriber s) throws Exception {
        ConfigStore store = new ConfigStore(app());
        store.setPhoneNumNotEncry(s.phone);
        // The phone is stored both plain and encrypted with APP.key.
        store.setPhoneNumEncry(CryptoUtils.encryptWithKey(s.phone, CarrierServers.APP.key));
        store.setIdKey(s.idKey);
        // Only the first order's pid is cached, as a one-element JSON array. A subscriber with no
        // orders makes get(0) throw IndexOutOfBoundsException.
        store.setFlowOrder("[{\"pid\":\"" + s.orders.get(0) + "\"}]");
        store.setFlowOrderSaveTime(System.currentTimeMillis());
        Results results = start(s.imsi, false);
        // Kept so tests can check retry timing: InitJobTest expects at least 9 for three retries 3
        // s apart.
        results.waited = runClockUntil(results::any);
        return results;
    }

    /** The host app, with READ_PHONE_STATE granted as its manifest would. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted again on each call, so every helper starts with the right in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /**
     * Moves the main looper's clock on a second at a time, so that delayed retries run, while
     * worker threads answer, until the condition holds (at most 60 simulated seconds).
     * @return the simulated seconds waited
     */
    public static int runClockUntil(BooleanSupplier condition) throws InterruptedException {
        int seconds = 0;
        // Gives up after 60 rounds without failing; callers must check the outcome themselves.
        while (!condition.getAsBoolean() && seconds < 60) {
            // The real 100 ms sleep lets worker threads answer before the clock moves. Each round
            // advances one simulated second, so a 3 s retry delay needs three rounds.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seconds++;
        }
        return seconds;
    }

    /** Idles the main looper while worker threads answer, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A real-time limit of 20 s; past it the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds lets the main-looper work it triggered run
        // before the caller asserts. When the condition is already true on entry, this is the only
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SdkResult that keeps every code and message it gets. */
    public static class Results implements SdkResult {
        /**
         * Tests read these public lists directly without the lock; any and last take the lock.
         */
        public final List<Integer> codes = new ArrayList<Integer>();
        public final List<String> messages = new ArrayList<String>();
        private int waited;

        public int waited() {
            return waited;
        }

        @Override
        public synchronized void onResult(int status, String resultMsg) {
            codes.add(status);
            messages.add(resultMsg);
        }

        public synchronized boolean any() {
            return !codes.isEmpty();
        }

        public synchronized int last() {
            // Throws on an empty list, so call it only once any() holds.
            return codes.get(codes.size() - 1);
        }
    }
}
