package id.oxx.taxiesdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import id.oxx.taxiesdriver.ui.MainActivity;
import id.oxx.taxiesdriver.ui.RegisterDevice;
import id.oxx.taxiesdriver.ui.SplashScreen;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

/**
 * J1, opening the app, and J2, registering this device.
 */
public class StartTest extends AppTestBase {

    @Test
    public void splashSendsRegisteredDeviceToMainScreen() {
        prefs("GCM").edit().putString("id_device", "TX01").commit();
        Intent next = waitForStarted(start(SplashScreen.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashRegistersNewDeviceForPushThenAsksForTaxi() {
        Intent next = waitForStarted(start(SplashScreen.class));
        assertEquals(RegisterDevice.class.getName(), next.getComponent().getClassName());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs("GCM").getString("id", ""));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        RegisterDevice register = start(RegisterDevice.class);
        EditText taxi = register.findViewById(R.id.etIdDevice);
        EditText pin = register.findViewById(R.id.etPin);
        String message = register.getString(R.string.message_cannot_empty);

        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(message, taxi.getError());

        taxi.setText("TX01");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(message, pin.getError());
        assertEquals(0, server.getRequestCount());
    }
}
