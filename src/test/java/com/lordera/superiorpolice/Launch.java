package com.lordera.superiorpolice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its Android host here: `mvn -q test -Dtest=Launch [-Dlink=URL]`.
 * It plays the WebView engine's part by finishing the page the app loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        System.out.println("Loaded: " + web.getLastLoadedUrl());
        System.out.println("Page script: " + web.getLastEvaluatedJavascript());
    }
}
