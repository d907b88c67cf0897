package com.lordera.superiorpolice;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages and fetches the push token, handing both to the listener that last asked
 * for the token.
 */
public class PushNotificationService extends FirebaseMessagingService {
    private static PushNotificationListener listener;

    public interface PushNotificationListener {
        void gotPushToken(String token);

        void gotPushNotification(RemoteMessage remoteMessage);
    }

    /**
     * Hands the current token to the listener's gotPushToken, or null when it could not be had.
     */
    public static void getCurrentToken(final PushNotificationListener pushNotificationListener) {
        listener = pushNotificationListener;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                pushNotificationListener.gotPushToken(task.isSuccessful() ? task.getResult() : null);
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (listener != null) {
            listener.gotPushNotification(remoteMessage);
        }
    }
}
