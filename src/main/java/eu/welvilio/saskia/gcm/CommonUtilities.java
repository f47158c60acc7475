package eu.welvilio.saskia.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Helper constants and methods for GCM messaging.
 */
public final class CommonUtilities {

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "Saskia GCM";
    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "eu.welvilio.bidekide.DISPLAY_MESSAGE";
    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Base URL of the GCM server.
     */
    public static final String SERVER_URL = "https://lists.example/gcm/";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Receivers have to register for this action string to see the message.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // sendBroadcast is not limited to this app's receivers.
        context.sendBroadcast(intent);
    }
}
