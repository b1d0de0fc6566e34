package id.oxx.taxiesdriver.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Registers this device for push messages once: the callers keep the id under "id" in the "GCM"
 * preferences, and a kept id is handed back as it is. The handler runs on a background thread
 * that has a Looper, so it may call the network and show a Toast.
 */
public class GCMClientManager {
    private static final String TAG = "GCMClientManager";
    private final Activity activity;

    /**
     * The project number is the push sender. The push service takes it from the app's own setup.
     */
    public GCMClientManager(Activity activity, String projectNumber) {
        this.activity = activity;
    }

    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                String stored = activity.getSharedPreferences("GCM", Context.MODE_PRIVATE)
                        .getString("id", "");
                if (stored.length() > 0) {
                    handler.onSuccess(stored, false);
                } else {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token == null) {
                        handler.onFailure("Push registration failed");
                    } else {
                        handler.onSuccess(token, true);
                    }
                }
                thread.quitSafely();
            }
        });
    }

    public static abstract class RegistrationCompletedHandler {
        public abstract void onSuccess(String registrationId, boolean isNewRegistration);

        public void onFailure(String ex) {
            Log.e(TAG, "registration failed: " + ex);
        }
    }
}
