/*
 * Drives MainActivity under Robolectric and checks its behaviour through the WebView's shadow:
 * settings and start page, which links stay in the view and which open outside, popups, moving
 * login cookies, downloads, file choosing, the push token and launch-extras scripts, and the
 * JavaScript bridge. The launch helpers store the activity and its WebView in fields that the
 * other helpers read, so each test must call launch before web(), client(), chrome() or
 * nextStarted(). Page events are fired by calling the activity's own WebViewClient and
 * WebChromeClient directly. Results are read back from the last loaded URL, the last evaluated
 * script, the next started intent, dialogs, toasts and logs.
 */
package com.lordera.superiorpolice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * The page the activity is expected to load when no portal link arrives with the intent.
     */
    private static final String START = "https://portal.example/peer_connect";

    private MainActivity activity;
    private WebView webView;

    private void launch(Intent intent) {
        // setup() takes the activity through creation, start and resume, so the WebView is
        // configured and has loaded its first page before any assertion runs.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    private String loaded(String link) {
        // Returns whatever the activity chose to load for this VIEW intent: the link itself if
        // accepted, otherwise START.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return web().getLastLoadedUrl();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so a test that inspects several intents in a
        // loop sees them one at a time.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Job 1
    @Test
    public void startSetsUpWebViewAndLoadsStartPage() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        FrameLayout container = activity.findViewById(R.id.container);
        assertEquals(webView, container.getChildAt(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" NativeWrapper AndroidWrapper"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(START, web().getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletAsksForLandscape() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    // Job 2, with isPortalUrl's rules
    @Test
    public void incomingLinkLoadsOnlyPortalLinks() {
        // Scheme and host match regardless of case, and plain http is accepted. Another host,
        // another scheme or a mailto address all fall back to START.
        assertEquals("HTTPS://Portal.Example/news/7", loaded("HTTPS://Portal.Example/news/7"));
        assertEquals("http://portal.example/a", loaded("http://portal.example/a"));
        assertEquals(START, loaded("https://other.example/news/7"));
        assertEquals(START, loaded("ftp://portal.example/a"));
        assertEquals(START, loaded("mailto:someone@portal.example"));
    }

    // Job 3
    @Test
    public void recreatedActivityRestoresSavedState() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Putting a history entry on the shadow sets what getUrl reports, so recreate() can carry
        // it through saved state.
        shadowOf((WebView) controller.get().findViewById(R.id.webview)).pushEntryToHistory("https://portal.example/news/7");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webview);
        assertEquals("https://portal.example/news/7", restored.getUrl());
    }

    // Job 4
    @Test
    public void linkRoutingKeepsPortalAndOpensTheRestOutside() {
        launch();
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://portal.example/news/7"));
        // The Facebook and Google hosts here stay inside the WebView, like portal pages, so no
        // outside intent is started.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://m.facebook.com/login"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://www.facebook.com/login"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://docs.google.com/d/1"));
        assertNull(nextStarted());
        // A PDF on the portal and a mixed-case portal host are sent outside here, though a
        // mixed-case host is accepted as an incoming link.
        for (String url : new String[] {"https://portal.example/a.pdf", "https://other.example/",
                "mailto:someone@portal.example", "tel:123", "https://Portal.Example/news/7"}) {
            assertTrue(url, client().shouldOverrideUrlLoading(webView, url));
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // With activity checking on, starting an intent that no app resolves throws
        // ActivityNotFoundException. The next line passes only if shouldOverrideUrlLoading absorbs
        // that and still returns true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:123"));
    }

    private WebView openPopup() {
        // The transport is wrapped in a Message bound to the main looper. onCreateWindow must put
        // the new popup WebView into it and return true.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    // Job 5
    @Test
    public void popupShowsInDialogThatCloseCloses() {
        launch();
        WebView popup = openPopup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup shares the main view's WebViewClient, so link routing and the login callback
        // rule also apply inside the popup.
        assertEquals(client(), shadowOf(popup).getWebViewClient());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    // Job 6, with the cookie pair rules
    @Test
    public void loginCallbackInPopupLoadsInMainViewAndMovesCookies() {
        launch();
        WebView popup = openPopup();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://portal.example", "a=1");
        // A pair with no '=' is dropped, and a value that itself contains '=' is kept whole. That
        // yields "a=1; c=2=3; d=4" on the dotted domain.
        cookies.setCookie("https://portal.example", "b");
        cookies.setCookie("https://portal.example", "c=2=3");
        cookies.setCookie("https://portal.example", "d=4");
        String callback = "https://portal.example/auth/facebook/callback?code=1";
        // Loading the callback in the popup is refused there and sent to the main view instead.
        assertTrue(client().shouldOverrideUrlLoading(popup, callback));
        assertEquals(callback, web().getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog closes exactly 3000 ms after the callback: still showing at 2999 ms, gone
        // after one more.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals("a=1; c=2=3; d=4", cookies.getCookie(".portal.example"));
    }

    // Job 7
    @Test
    public void downloadOpensOutside() {
        launch();
        web().getDownloadListener().onDownloadStart("https://portal.example/f.zip", "ua", "", "application/zip", 1L);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example/f.zip", intent.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The blob URL comes after activity checking is turned on, so the test passes only if this
        // call does not throw.
        web().getDownloadListener().onDownloadStart("blob:https://portal.example/1", "ua", "", "text/plain", 1L);
    }

    /**
     * createIntent reads acceptTypes[0], so callers must give at least one type.
     */
    private static WebChromeClient.FileChooserParams params(final String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return acceptTypes;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptTypes[0]);
            }
        };
    }

    /**
     * Records every value the page would receive, in order, including null, so tests can check
     * both how many answers arrived and what each was.
     */
    private static class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    // Job 8, with accept types and a pending request
    @Test
    public void fileChooserHandsChosenFileToPage() {
        launch();
        Answers first = new Answers();
        Answers second = new Answers();
        assertTrue(chrome().onShowFileChooser(webView, first, params("image/*")));
        // With a single accept type, no EXTRA_MIME_TYPES is added to the chooser intent.
        assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(chrome().onShowFileChooser(webView, second, params("image/*", "application/pdf")));
        // A second request while the first is still pending answers the first with null before
        // starting its own chooser.
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With several accept types, all of them are passed as EXTRA_MIME_TYPES.
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri file = Uri.parse("content://files/1");
        // RESULT_OK with a data Uri is parsed by ShadowFileChooserParams into a one-element array
        // for the pending callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.values.get(0));
    }

    @Test
    public void fileChooserWithNoAppShowsToast() {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Answers answers = new Answers();
        // When no app can take the chooser intent, the request returns false and shows a toast.
        // The callback is not kept pending, so the next request never answers it.
        assertFalse(chrome().onShowFileChooser(webView, answers, params("image/*")));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
        chrome().onShowFileChooser(webView, new Answers(), params("image/*"));
        assertTrue(answers.values.isEmpty());
    }

    // Job 9
    @Test
    public void requestsOutsideLocalFilesGoToNetwork() {
        launch();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(START);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
        // Returning null leaves the WebView to fetch the request from the network itself.
        assertNull(client().shouldInterceptRequest(webView, request));
    }

    // Job 10, with no extras
    @Test
    public void pageFinishedSetsPushToken() {
        launch();
        client().onPageFinished(webView, START);
        // The token is a UUID string, 36 characters of hex digits and hyphens, quoted into a
        // window.FCMPushToken assignment.
        assertTrue(web().getLastEvaluatedJavascript().matches("window\\.FCMPushToken='[0-9a-f-]{36}'"));
    }

    @Test
    public void nullTokenSetsNothing() {
        launch();
        activity.gotPushToken(null);
        // No script at all is run for a null token, so the last evaluated script stays null.
        assertNull(web().getLastEvaluatedJavascript());
    }

    // Job 11
    @Test
    public void pageFinishedSetsLaunchExtras() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("id", "7").putExtra("count", 3));
        client().onPageFinished(webView, START);
        String script = web().getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.FCMPushNotification="));
        // Everything after the prefix must parse as a JSON object. The string extra stays a string
        // and the int extra stays a number.
        JSONObject extras = new JSONObject(script.substring("window.FCMPushNotification=".length()));
        assertEquals("7", extras.getString("id"));
        assertEquals(3, extras.getInt("count"));
    }

    // Job 12
    @Test
    public void pushMessageReachesListener() {
        final List<Object> got = new ArrayList<>();
        // The token task completes before addOnCompleteListener returns, so the token is the first
        // entry in got before the service starts.
        PushNotificationService.getCurrentToken(new PushNotificationService.PushNotificationListener() {
            @Override
            public void gotPushToken(String token) {
                got.add(token);
            }

            @Override
            public void gotPushNotification(RemoteMessage remoteMessage) {
                got.add(remoteMessage);
            }
        });
        // Starting the service turns the intent's extras into a RemoteMessage and hands it to the
        // listener registered above, making it the second entry.
        Robolectric.buildService(PushNotificationService.class, new Intent().putExtra("title", "Hi"))
                .create().startCommand(0, 1);
        assertEquals(2, got.size());
        assertNotNull(got.get(0));
        assertTrue(got.get(1) instanceof RemoteMessage);
    }

    // Job 13
    @Test
    public void bridgeLogsMessage() {
        launch();
        ((JavascriptInterface) web().getJavascriptInterface("JSBridge")).test("hello");
        // The main looper is idled so any work queued there runs before the log is read.
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowLog.getLogsForTag("JSInterface").get(0).msg);
    }
}
