/*
 * Hosts the site in a WebView and decides where each navigation, popup, file pick and download
 * goes. onCreate configures settings and cookies. It then installs a WebViewClient that keeps HOST
 * pages (except PDFs) and three listed external hosts in-app, sending every other URL to another
 * app through openExternally. It also installs a WebChromeClient that shows popup windows inside
 * an AlertDialog. A login-callback URL reached in a popup is moved to the main view, and after a
 * delay its cookies are rewritten and the dialog closed. The pending file-chooser callback kept in
 * uploadMessage is answered in onActivityResult, and after each page load the push token and
 * launch extras are pushed into the page through callJs.
 */
package com.lordera.superiorpolice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to PushNotificationService.getCurrentToken after every page load; gotPushToken and
 * gotPushNotification are its listener callbacks.
 */
public class MainActivity extends Activity implements PushNotificationService.PushNotificationListener {
    private static final String LOGTAG = "MFR";
    /**
     * onActivityResult matches this code to recognise the chooser's result; results with any other
     * code are ignored there.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Self-reference the chrome client's file-chooser code uses to reach uploadMessage and start
     * the chooser.
     */
    private MainActivity activity;
    private Context applicationContext;
    private FrameLayout containerView;
    /**
     * Callback of the one file-chooser request in flight, null when none waits. It is set in
     * onShowFileChooser and cleared in onActivityResult, or when no chooser app exists.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private WebView webView;
    private WebSettings webSettings;
    private WebViewClient webViewClient;
    /**
     * Popup view and dialog from the most recent onCreateWindow; the login-callback path dismisses
     * whatever popupDialog holds when its delay ends.
     */
    private WebView webViewPopup;
    private AlertDialog popupDialog = null;
    private CookieManager cookieManager = null;
    /**
     * shouldOverrideUrlLoading compares against this host case-sensitively, while isPortalUrl
     * ignores case.
     */
    private static final String HOST = "portal.example";
    private static final String BASEURL = "https://" + HOST;
    /**
     * Loaded when onCreate has neither a portal deep link nor saved state.
     */
    private static final String STARTURL = BASEURL + "/peer_connect";
    // URL paths answered from bundled assets instead of the network
    private static final HashMap<String, String> LOCALFILES = new HashMap<String, String>();

    private static boolean isPortalUrl(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return host != null && HOST.equalsIgnoreCase(host)
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    private static String getMimeType(String url) {
        String mimeTypeFromExtension = null;
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
        if (fileExtensionFromUrl != null) {
            mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
        }
        return mimeTypeFromExtension != null ? mimeTypeFromExtension : "*/*";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Landscape when the tablet resource is true, portrait otherwise.
        if (getResources().getBoolean(R.bool.tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must supply the container and webview ids looked up next.
        setContentView(R.layout.activity_main);
        this.applicationContext = getApplicationContext();
        this.activity = this;
        this.containerView = findViewById(R.id.container);
        this.webView = findViewById(R.id.webview);
        this.webSettings = this.webView.getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setGeolocationEnabled(true);
        this.webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setAppCacheEnabled(true);
        // Multiple-window support makes window.open calls reach onCreateWindow below instead of
        // loading in place.
        this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.webSettings.setSupportMultipleWindows(true);
        this.webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Appends two tokens to the platform's default user agent, which every request from the
        // main view then carries.
        this.webSettings.setUserAgentString(this.webSettings.getUserAgentString() + " NativeWrapper AndroidWrapper");
        this.cookieManager = CookieManager.getInstance();
        this.cookieManager.setAcceptCookie(true);
        // Both calls run only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cookieManager.setAcceptThirdPartyCookies(this.webView, true);
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Page scripts reach JavascriptInterface.test through the global JSBridge object.
        this.webView.addJavascriptInterface(new JavascriptInterface(this), "JSBridge");
        // Nothing is saved in-app: each download URL is handed to another app, whatever its type
        // or size.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.d(MainActivity.LOGTAG, "On Download Start");
                MainActivity.this.openExternally(url);
            }
        });
        this.webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (host != null) {
                    if (host.equals(MainActivity.HOST) && !url.endsWith(".pdf")) {
                        // view differs from webView only in a popup, since the popup shares this
                        // client; a callback already in the main view just loads normally.
                        if (url.contains("auth/facebook/callback") && view != MainActivity.this.webView) {
                            // Finish the popup login in the main view, then move its cookies onto the site domain
                            MainActivity.this.webView.loadUrl(url);
                            if (MainActivity.this.popupDialog != null) {
                                // Waits three seconds for the main view's load, then snapshots the
                                // BASEURL cookies and clears every cookie. Each name=value pair is
                                // then written back under the leading-dot domain, which covers the
                                // host and its subdomains.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String cookie = MainActivity.this.cookieManager.getCookie(MainActivity.BASEURL);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            MainActivity.this.cookieManager.removeAllCookies(null);
                                        } else {
                                            MainActivity.this.cookieManager.removeAllCookie();
                                        }
                                        if (cookie != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                // Persists the cleared store before the pairs are
                                                // set again; the second flush persists the rewritten
                                                // ones.
                                                MainActivity.this.cookieManager.flush();
                                            }
                                            // getCookie joins pairs with "; ", so every pair after
                                            // the first keeps a leading space. For example, "a=1;
                                            // b=x=y" yields "a=1" and " b=x=y".
                                            for (String pair : cookie.split(";")) {
                                                String[] split = pair.split("=", 2);
                                                // A pair with no '=' is not copied back; a value may
                                                // hold more.
                                                if (split.length == 2) {
                                                    MainActivity.this.cookieManager.setCookie(".portal.example", split[0] + "=" + split[1]);
                                                }
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                MainActivity.this.cookieManager.flush();
                                            }
                                        }
                                        // Runs whether or not any cookie was found, so the dialog
                                        // closes once the delay ends.
                                        MainActivity.this.popupDialog.dismiss();
                                    }
                                }, 3000L);
                            }
                            // True stops the popup from loading the callback itself while the main
                            // view does.
                            return true;
                        }
                        return false;
                    }
                    if (host.equals("m.facebook.com") || host.equals("www.facebook.com") || host.equals("docs.google.com")) {
                        return false;
                    }
                }
                // Reached by host-less URLs such as mailto: or tel:, PDFs on HOST and any other
                // host. Returning true keeps them out of every in-app view.
                MainActivity.this.openExternally(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only the URL path is matched, so a listed path is served from assets for any
                // host or query. Returning null lets the WebView fetch normally, and an asset that
                // fails to open also falls back to the network.
                String path = request.getUrl().getPath();
                if (MainActivity.LOCALFILES.containsKey(path)) {
                    try {
                        Log.d(MainActivity.LOGTAG, "Getting file from local assets");
                        String assetName = MainActivity.LOCALFILES.get(path);
                        if (assetName != null) {
                            // The MIME type comes from the path's extension, and the charset is
                            // UTF-8 for every asset.
                            return new WebResourceResponse(MainActivity.getMimeType(path), "UTF-8", MainActivity.this.getAssets().open(assetName));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for each finished page in either view, so the token request and the extras
                // injection repeat on every navigation.
                PushNotificationService.getCurrentToken(MainActivity.this);
                // Each launch-intent extra is copied into a JSON object, skipping any value put
                // rejects. The result is assigned in the main view; for example, extras {id:"7"}
                // give window.FCMPushNotification={"id":"7"}.
                Bundle extras = MainActivity.this.getIntent().getExtras();
                if (extras != null) {
                    JSONObject jsonObject = new JSONObject();
                    Iterator<String> it = extras.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Object value = extras.get(key);
                        try {
                            jsonObject.put(key, value);
                        } catch (JSONException ignored) {
                        }
                    }
                    MainActivity.this.callJs("window.FCMPushNotification=" + jsonObject.toString());
                }
            }
        };
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
                // Builds a fresh view with the shared client and this chrome client, so the
                // navigation rules and nested popups apply to it too. Sending the WebViewTransport
                // message is what makes the opener's new window load into this view, and returning
                // true reports that a window was created.
                MainActivity.this.webViewPopup = new WebView(MainActivity.this.applicationContext);
                MainActivity.this.webViewPopup.setWebViewClient(MainActivity.this.webViewClient);
                MainActivity.this.webViewPopup.setWebChromeClient(this);
                MainActivity.this.webViewPopup.setVerticalScrollBarEnabled(false);
                MainActivity.this.webViewPopup.setHorizontalScrollBarEnabled(false);
                MainActivity.this.webViewPopup.getSettings().setJavaScriptEnabled(true);
                // Each new popup replaces popupDialog and webViewPopup, so only the latest dialog is
                // closed by the callback path.
                MainActivity.this.popupDialog = new AlertDialog.Builder(MainActivity.this).create();
                MainActivity.this.popupDialog.setTitle("");
                MainActivity.this.popupDialog.setView(MainActivity.this.webViewPopup);
                // Close only dismisses the dialog; popupDialog and webViewPopup keep referring to
                // it until the next popup replaces them.
                MainActivity.this.popupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            MainActivity.this.popupDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                MainActivity.this.popupDialog.show();
                // Clearing these flags after show() lets the dialog's WebView take focus and bring
                // up the soft keyboard for form fields.
                if (MainActivity.this.popupDialog.getWindow() != null) {
                    MainActivity.this.popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
                ((WebView.WebViewTransport) message.obj).setWebView(MainActivity.this.webViewPopup);
                message.sendToTarget();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                Intent createIntent;
                if (MainActivity.this.activity.uploadMessage != null) {
                    MainActivity.this.activity.uploadMessage.onReceiveValue(null);
                    MainActivity.this.activity.uploadMessage = null;
                }
                MainActivity.this.activity.uploadMessage = valueCallback;
                // From Lollipop the intent comes from the page's chooser parameters; below it, a
                // generic openable-content picker is built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    createIntent = fileChooserParams.createIntent();
                } else {
                    createIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    createIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    createIntent.setType("*/*");
                }
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes.length > 1) {
                    createIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                }
                try {
                    MainActivity.this.activity.startActivityForResult(createIntent, REQUEST_SELECT_FILE);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    MainActivity.this.activity.uploadMessage = null;
                    Toast.makeText(MainActivity.this.activity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        // Start-page precedence is a deep link to the portal host first, then saved WebView state
        // from a recreation, then STARTURL. A link to any other host is ignored and the normal
        // start applies.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null && isPortalUrl(data)) {
            this.webView.loadUrl(String.valueOf(data));
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(STARTURL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseResult turns the chooser's result code and intent into the URI array the page
        // receives.
        if (requestCode == REQUEST_SELECT_FILE) {
            ValueCallback<Uri[]> valueCallback = this.uploadMessage;
            if (valueCallback == null) {
                return;
            }
            // Below Lollipop the callback is cleared without being answered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            this.uploadMessage = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with restoreState in onCreate so the view's back/forward list survives recreation.
        this.webView.saveState(bundle);
    }

    /**
     * Hands the URL to another app with a VIEW intent; one that no app opens is dropped.
     */
    private void openExternally(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always targets the main view, never the popup, and discards the script's result. It uses
     * evaluateJavascript from KitKat on, and a javascript: URL load below that.
     */
    private void callJs(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.evaluateJavascript(script, null);
        } else {
            this.webView.loadUrl("javascript:" + script);
        }
    }

    @Override
    public void gotPushToken(String token) {
        if (token != null) {
            Log.d(LOGTAG, "FCM Token received");
            callJs("window.FCMPushToken='" + token + "'");
        }
    }

    @Override
    public void gotPushNotification(RemoteMessage remoteMessage) {
    }
}
