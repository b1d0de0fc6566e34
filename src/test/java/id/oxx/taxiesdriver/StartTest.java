/*
 * Covers the splash screen's choice of next screen and the device registration form. A device with
 * id_device in the GCM prefs goes straight to the main screen; one without stores the push token
 * and is sent to registration. The form refuses empty fields without making a request. Each
 * add_reg_id outcome gets its own result: success, three refusals by message, success false, a
 * 500, an unreachable host and a cut reply. id_device is written only on success.
 */
package id.oxx.taxiesdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import id.oxx.taxiesdriver.ui.MainActivity;
import id.oxx.taxiesdriver.ui.RegisterDevice;
import id.oxx.taxiesdriver.ui.SplashScreen;

import org.json.JSONObject;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opening the app, and registering this device.
 */
public class StartTest extends AppTestBase {

    @Test
    public void splashSendsRegisteredDeviceToMainScreen() {
        prefs("GCM").edit().putString("id_device", "TX01").commit();
        Intent next = waitForStarted(start(SplashScreen.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * With no id_device saved, the splash stores the push token under the GCM id before sending
     * the user to register.
     */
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

    /**
     * Fills both fields and taps register, then returns at once, so callers must wait for the
     * outcome themselves.
     */
    private RegisterDevice register(String taxi, String pin) {
        RegisterDevice register = start(RegisterDevice.class);
        ((EditText) register.findViewById(R.id.etIdDevice)).setText(taxi);
        ((EditText) register.findViewById(R.id.etPin)).setText(pin);
        register.findViewById(R.id.btnRegister).performClick();
        return register;
    }

    @Test
    public void goodPinBindsThisDeviceAndOpensMainScreen() throws Exception {
        answer("/v2/add_reg_id", 200, "{\"success\":true,\"message\":\"success\"}");
        Intent next = waitForStarted(register("TX01", "1234"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TX01", prefs("GCM").getString("id_device", ""));
        JSONObject sent = request("/v2/add_reg_id");
        assertEquals("1234", sent.getString("pin"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.getString("reg_id_gcm"));
    }

    @Test
    public void eachRefusalHasItsOwnMessage() {
        // Each row is status, body and expected toast. The three success true rows differ only in
        // their message text and give three different toasts; success false and a 500 give two
        // more.
        String[][] cases = {
                {"200", "{\"success\":true,\"message\":\"Invalid pin!\"}", "Invalid Pin"},
                {"200", "{\"success\":true,\"message\":\"Taxi has been activated!\"}", "Register not allowed!"},
                {"200", "{\"success\":true,\"message\":\"Taxi not found!\"}", "ID not found!"},
                {"200", "{\"success\":false}", "Failed Registering Device!"},
                {"500", "", "Error Registering Device!"}};
        // No row opens another screen, and only the invalid pin also marks the pin field.
        for (String[] reply : cases) {
            answer("/v2/add_reg_id", Integer.parseInt(reply[0]), reply[1]);
            RegisterDevice register = register("TX01", "9999");
            // Waits on the toast text, which differs in every row, so one row can't pass on the
            // previous row's toast.
            waitFor(() -> reply[2].equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(register).getNextStartedActivity());
            if (reply[2].equals("Invalid Pin")) {
                assertEquals("Invalid Pin", ((EditText) register.findViewById(R.id.etPin)).getError());
            }
        }
        // Port 1 on localhost is used so that the connection fails. HTTP_SERVER_V2 is a static
        // base URL, so it must be set back to the server before the next case.
        MainActivity.HTTP_SERVER_V2 = "http://localhost:1/v2/";
        register("TX01", "1234");
        waitFor(() -> "Failed connect to server!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs("GCM").getString("id_device", ""));

        // The connection drops while the answer is read: a failed connection too.
        MainActivity.HTTP_SERVER_V2 = server.url("/v2/").toString();
        answer("/v2/add_reg_id", 200, "{\"success\":true,\"message\":\"success\"}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        register("TX01", "1234");
        // Waits for the dialog to close instead of a toast, then checks that nothing was saved as
        // id_device.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", prefs("GCM").getString("id_device", ""));
    }
}
