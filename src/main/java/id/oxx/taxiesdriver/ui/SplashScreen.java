/*
 * Shows a splash screen, then sends the user to MainActivity when the "GCM" preferences already
 * hold a device id, or to device registration when they do not. The wait runs on a background
 * thread, whose finally block always makes this choice. Without a device id it first gets a push
 * id from GCMClientManager and saves it under "id", where RegisterDevice reads it. If that
 * registration fails, the splash only shows a toast and stays open.
 */
package id.oxx.taxiesdriver.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.gcm.GCMClientManager;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends AppCompatActivity {

    /**
     * Also passed by Informasi when it registers for a push id.
     */
    public static String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    /**
     * The wait advances in 100 ms steps until time reaches splashTime. With 100 this is one step:
     * time goes from 0 to 100, one 100 ms sleep, and then the loop exits.
     */
    private long splashTime = 100;
    private long time = 0;
    private ProgressBar progressBar;
    private String TAG = "SplashScreen";

    private boolean splashActive = true;

    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.splash_screen);
        progressBar = findViewById(R.id.loading);

        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    while (time < splashTime) {
                        time+=100;
                        sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The choice sits in finally, so an interrupted sleep still leads to routing.
                    String idDevice = getSharedPreferences("GCM", MODE_PRIVATE)
                            .getString("id_device", "");

                    // An empty "id_device" means the device was never registered, because
                    // RegisterDevice writes it only after a successful registration.
                    if (idDevice.length() < 1) {
                        registerGcmID();
                    } else {
                        startActivity(new Intent(SplashScreen.this, MainActivity.class));
                        finish();
                    }
                }
            }
        };
        splashTread.start();
    }

    /**
     * Success saves the push id under "id" and opens RegisterDevice. Failure does not navigate, so
     * the user stays on the splash screen.
     */
    private void registerGcmID() {
        GCMClientManager pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {

                Log.d("Registration id", registrationId);
                Log.d(TAG, "onSuccess: isnew Registration="+isNewRegistration);

                SharedPreferences sp = getSharedPreferences("GCM", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("id", registrationId);
                // The same value is written by both apply and commit; commit returns only after
                // the write completes, before RegisterDevice starts and reads it.
                editor.apply();
                editor.commit();

                startActivity(new Intent(SplashScreen.this, RegisterDevice.class));
                finish();
            }

            @Override
            public void onFailure(String ex) {
                Log.d(TAG, "onFailure: " +ex);
                // An exception while showing the toast is logged rather than thrown, so
                // super.onFailure still runs afterward.
                try {
                    Toast.makeText(SplashScreen.this, ex, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.w(TAG, "onFailure: ", e);
                }

                super.onFailure(ex);
            }
        });
    }


}
