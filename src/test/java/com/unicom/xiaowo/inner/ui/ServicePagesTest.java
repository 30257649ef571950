/*
 * Drives IpFlow.show against a bare Robolectric activity and inspects the WebViewDialog it opens
 * through Robolectric shadows: the URL last loaded, the visibility of the web view and error
 * layout, and whether the WebView was destroyed. Before each test, setUp calls Hosted.servers and
 * Hosted.freshSdk and only then builds the activity, so the SDK state is set up before any dialog
 * exists. Dismissals are counted from the ACTION_WOPROXY broadcasts the application sent with the
 * extra dialog equal to dismiss.
 */
package com.unicom.xiaowo.inner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.unicom.xiaowo.Hosted;
import com.unicom.xiaowo.IpFlow;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.CarrierServers;

@RunWith(RobolectricTestRunner.class)
public class ServicePagesTest {

    private Activity activity;

    @Before
    public void setUp() {
        Hosted.servers();
        Hosted.freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * ShadowDialog gives the most recently shown dialog; the cast throws ClassCastException if
     * show opened any other kind.
     */
    private static WebViewDialog latest() {
        return (WebViewDialog) ShadowDialog.getLatestDialog();
    }

    private static String loaded(WebViewDialog dialog) {
        return shadowOf(dialog.webView).getLastLoadedUrl();
    }

    /**
     * Scans every broadcast the application has sent in the test so far, so the count is
     * cumulative and each test expects exactly one.
     */
    private int dismissBroadcasts() {
        int count = 0;
        List<Intent> sent = shadowOf(Hosted.app()).getBroadcastIntents();
        for (Intent intent : sent) {
            if (IpFlow.ACTION_WOPROXY.equals(intent.getAction()) && "dismiss".equals(intent.getStringExtra("dialog"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void showOpensThePageTheLastResultChoseAndANewDialogDismissesTheOld() {
        Hosted.Results init = Hosted.start(CarrierServers.ORDERED.imsi, false);
        // await polls until init holds some result; with the ORDERED subscriber the last one must
        // be 1005 before show is called with no URL.
        Hosted.await(init::any);
        assertEquals(1005, init.last());

        IpFlow.getInstance().show(activity);
        WebViewDialog first = latest();
        assertTrue(first.isShowing());
        // The assertion message is the loaded URL itself, so a failure shows which page was opened
        // instead of active.html with the subscriber's phone.
        assertTrue(loaded(first), loaded(first).contains("/active.html?phoneNumber=" + CarrierServers.ORDERED.phone));

        // Showing a second page while the first is open must hide the first dialog and send
        // exactly one dismiss broadcast.
        IpFlow.getInstance().show(activity, "http://shield.example/ShieldServer/help.html");
        WebViewDialog second = latest();
        assertFalse(first.isShowing());
        assertEquals(1, dismissBroadcasts());
        assertTrue(second.isShowing());
        assertEquals("http://shield.example/ShieldServer/help.html", loaded(second));
    }

    @Test
    public void loadErrorShowsTheErrorViewAndTheCloseUrlOrBridgeClosesTheDialog() throws InterruptedException {
        IpFlow.getInstance().show(activity, "http://shield.example/ShieldServer/help.html");
        WebViewDialog dialog = latest();
        WebViewClient client = shadowOf(dialog.webView).getWebViewClient();
        // Calling the client directly stands for a failed host lookup; the dialog must then swap
        // the WebView out for errorLayout.
        client.onReceivedError(dialog.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", loaded(dialog));
        assertEquals(View.GONE, dialog.webView.getVisibility());
        assertEquals(View.VISIBLE, dialog.errorLayout.getVisibility());

        // The close callback URL, passed through shouldOverrideUrlLoading, must close the dialog
        // and send one dismiss, as replacing a dialog does.
        client.shouldOverrideUrlLoading(dialog.webView, "xiaowoclosecallback://close");
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissBroadcasts());

        IpFlow.getInstance().show(activity, "http://shield.example/ShieldServer/help.html");
        WebViewDialog next = latest();
        WebViewLogic bridge = (WebViewLogic) shadowOf(next.webView).getJavascriptInterface("xiaowo");
        // pages call the bridge on a thread of their own; the WebView is closed on the UI thread
        Thread page = new Thread(() -> bridge.closePage(0), "JavaBridge");
        page.start();
        page.join();
        // Right after closePage returns on the JavaBridge thread, destroy has not yet run, so the
        // close is handed off rather than done by the caller; only after the dialog stops showing
        // must destroy have been called.
        assertFalse(shadowOf(next.webView).wasDestroyCalled());
        Hosted.await(() -> !next.isShowing());
        assertTrue(shadowOf(next.webView).wasDestroyCalled());
    }
}
