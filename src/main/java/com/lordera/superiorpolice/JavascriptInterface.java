/*
 * Exposes one page-callable method, which posts the given message to the activity's UI thread and
 * writes it to the debug log there.
 */
package com.lordera.superiorpolice;

import android.util.Log;

public class JavascriptInterface {
    private MainActivity activity;

    JavascriptInterface(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @android.webkit.JavascriptInterface
    public void test(final String message) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("JSInterface", message);
            }
        });
    }
}
