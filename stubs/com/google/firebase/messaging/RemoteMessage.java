// Stand-in for Firebase Cloud Messaging's RemoteMessage: it holds the message's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
