/*
 * Drives the main screen through pushed messages and button taps. An order pushed through the
 * message service shows in a notice that can be accepted, cancelled or left to run out. An
 * accepted order then moves through pick-up, trip start and trip end, each step calling its server
 * path. State is read through MainActivity's static fields and the map view, a TextView whose text
 * is "map" plus one "route:" line per polyline drawn. The GPS fix set in openMainScreen is the
 * origin that route requests are checked against.
 */
package id.oxx.taxiesdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import id.oxx.taxiesdriver.fcm.ListenerFCMService;
import id.oxx.taxiesdriver.ui.MainActivity;
import id.oxx.taxiesdriver.ui.helper.ParseXML;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Pushed orders on the main screen, and its buttons.
 */
public class MainScreenTest extends AppTestBase {
    /**
     * One directions step from the GPS fix at -6.2,106.8 to the pick-up point -6.18,106.82 that
     * pushOrder sends, so the drawn route ends where the passenger waits.
     */
    private static final String ROUTE = "<DirectionsResponse><route><leg><step>"
            + "<start_location><lat>-6.2</lat><lng>106.8</lng></start_location>"
            + "<end_location><lat>-6.18</lat><lng>106.82</lng></end_location></step></leg></route></DirectionsResponse>";
    private MainActivity main;

    /**
     * Registers the device as TX01, opens the main screen and gives a GPS fix at -6.2,106.8, which
     * later shows up as the directions origin "-6.2,106.8".
     */
    @Before
    public void openMainScreen() {
        prefs("GCM").edit().putString("id_device", "TX01").commit();
        main = start(MainActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        // The fix goes through the activity's static location manager, so the screen must have set
        // that field while starting.
        shadowOf(MainActivity.locationManager).simulateLocation(fix);
    }

    /**
     * Takes names and values in pairs; an odd count throws at the last name. Each call builds a
     * fresh service and hands it a single message.
     */
    private static void push(String... namesAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            data.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        Robolectric.buildService(ListenerFCMService.class).create().get()
                .onMessageReceived(new RemoteMessage("test", "m1", data));
    }

    /**
     * An order with pick-up at -6.18,106.82, drop-off at -6.21,106.84 and a 30-second timer; type
     * is the order kind, and type 3 is the one accepted through the operator path.
     */
    private static void pushOrder(String id, String type) {
        push("transaction_type", "order_is_coming", "order_type", type, "order_id", id, "name", "Dewi",
                "latitude", "-6.18", "longitude", "106.82", "location", "Monas",
                "latitude_from", "-6.18", "longitude_from", "106.82", "location_from", "Monas",
                "latitude_to", "-6.21", "longitude_to", "106.84", "location_to", "Kuningan", "timer", "30");
    }

    /**
     * Returns null while no snackbar is shown, so it can be polled.
     */
    private String snackbar() {
        TextView text = main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Each poll moves the main clock on 100 ms, so a snackbar posted with a delay still shows up
     * during the wait.
     */
    private void waitForSnackbar(String message) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return message.equals(snackbar());
        });
    }

    /**
     * "map" alone means no route is drawn; each polyline adds a "route:" line with its points.
     */
    private String map() {
        return ((TextView) main.findViewById(R.id.map)).getText().toString();
    }

    private static String answerOk(String status) {
        return "{\"success\":true,\"order_status\":\"" + status + "\"}";
    }

    /**
     * Answers both the app and the operator accept paths, so one helper serves every order type.
     * It then taps accept and waits for the passenger details to show.
     */
    private void accept(String type) {
        pushOrder("1002", type);
        answer("/directions/xml", 200, ROUTE);
        answer("/v4/order/accept_order", 200, answerOk("accepted"));
        answer("/v1/operator/response_order", 200, answerOk("accepted"));
        main.findViewById(R.id.btn1).performClick();
        waitFor(() -> MainActivity.llDetailPassenger.getVisibility() == View.VISIBLE);
    }

    @Test
    public void incomingOrderIsShownOnceWhileHeldAndOtherMessagesToo() {
        pushOrder("1001", "1");
        assertEquals(View.VISIBLE, MainActivity.llNotif.getVisibility());
        assertEquals("Dewi", ((TextView) main.findViewById(R.id.tvOrderName)).getText().toString());
        assertTrue(MainActivity.btn1.isEnabled());
        assertTrue(MainActivity.mp.isPlaying());

        pushOrder("1002", "2");
        assertEquals("1001", MainActivity.id_order);

        push("transaction_type", "info", "message", "Halo");
        waitForSnackbar("Halo");
    }

    @Test
    public void onlyCancelsOfTheHeldOrderDropIt() {
        pushOrder("1001", "1");
        push("transaction_type", "cancel_on_order", "order_id", "999");
        assertEquals(View.VISIBLE, MainActivity.llNotif.getVisibility());
        push("transaction_type", "cancel_on_order", "order_id", "1001");
        assertEquals(View.GONE, MainActivity.llNotif.getVisibility());
        assertFalse(MainActivity.anyOrder);

        pushOrder("1003", "3");
        assertEquals("1003", MainActivity.id_order);
        push("transaction_type", "cancel_on_waiting");
        assertEquals(View.GONE, MainActivity.llNotif.getVisibility());
        assertFalse(MainActivity.btn1.isEnabled());
    }

    @Test
    public void orderRunsOutWithItsTimer() {
        pushOrder("1001", "1");
        // 31 seconds of main-looper time is one past the order's 30-second timer, so the order has
        // expired and accept is turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(MainActivity.anyOrder);
        assertFalse(MainActivity.btn1.isEnabled());
    }

    @Test
    public void statusButtonSwitchesNotActiveThenActive() throws Exception {
        answer("/v1/update_status", 200, "{\"success\":true}");
        main.findViewById(R.id.btnA).performClick();
        waitFor(() -> MainActivity.isClickedA);
        assertEquals("1", MainActivity.status);
        assertEquals("1", request("/v1/update_status").getString("status"));

        main.findViewById(R.id.btnA).performClick();
        waitFor(() -> "Taksi aktif".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", MainActivity.status);
        assertFalse(MainActivity.isBusy);
        assertEquals("0", request("/v1/update_status").getString("status"));
    }

    @Test
    public void acceptedAppOrderShowsPassengerAndRouteToPickUp() throws Exception {
        accept("2");
        JSONObject sent = request("/v4/order/accept_order");
        assertEquals("1002", sent.getString("order_id"));
        assertEquals("-6.18", prefs("penumpang").getString("latitude", ""));
        assertFalse(MainActivity.mp.isPlaying());
        waitFor(() -> map().contains("route"));
        assertEquals("-6.2,106.8", request("/directions/xml").getString("origin"));
    }

    @Test
    public void operatorOrderIsAcceptedOnTheOperatorPath() throws Exception {
        accept("3");
        assertEquals("accept", request("/v1/operator/response_order").getString("response"));
    }

    @Test
    public void lateAcceptDropsTheOrder() {
        pushOrder("1004", "1");
        answer("/v4/order/accept_order", 200, "{\"success\":false,\"order_status\":\"Has been received\"}");
        main.findViewById(R.id.btn1).performClick();
        waitFor(() -> MainActivity.llNotif.getVisibility() == View.GONE);
        assertFalse(MainActivity.anyOrder);
        assertFalse(MainActivity.isReceiveOrder);
        waitForSnackbar("Anda telat menerima order, Order telah diterima driver lain");
        pushOrder("1005", "1");
        assertEquals("1005", MainActivity.id_order);
    }

    @Test
    public void startedTripRoutesToDropOff() throws Exception {
        accept("2");
        answer("/v4/order/on_trip_order", 200, answerOk("on_trip"));
        main.findViewById(R.id.btn2).performClick();
        waitFor(() -> MainActivity.isTripStarted);
        assertTrue(MainActivity.btn3.isEnabled());
        assertFalse(prefs("penumpang").contains("latitude"));
        request("/directions/xml");
        assertEquals("-6.21,106.84", request("/directions/xml").getString("destination"));
    }

    @Test
    public void endedTripResetsAndThanksAfterTwoSeconds() {
        accept("1");
        answer("/v4/order/on_trip_order", 200, answerOk("on_trip"));
        answer("/v4/order/complete_order", 200, answerOk("completed"));
        main.findViewById(R.id.btn2).performClick();
        waitFor(() -> MainActivity.isTripStarted);
        main.findViewById(R.id.btn3).performClick();
        waitFor(() -> MainActivity.isEndTrip);
        assertFalse(MainActivity.anyOrder);
        assertFalse(prefs("orderData").contains("id_order"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertTrue(((TextView) thanks.findViewById(R.id.tvNamaUser)).getText().toString().startsWith("Terimakasih"));
        assertFalse(MainActivity.isEndTrip);
        assertEquals("map", map());
    }

    @Test
    public void lostDriverReportNeedsTwoTapsAndSendsOnce() {
        answer("/v1/report_lost_driver", 200, "{\"success\":true}");
        main.findViewById(R.id.btnB).performClick();
        main.findViewById(R.id.btnB).performClick();
        main.findViewById(R.id.btnB).performClick();
        waitForSnackbar(main.getString(R.string.mesage_report_delivered));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, server.getRequestCount());
        assertFalse(MainActivity.isTappedTwice);
    }

    @Test
    public void emergencyReportShowsEmergency() throws Exception {
        answer("/v1/report_emergency", 200, "{\"success\":true}");
        main.findViewById(R.id.btnEmergency).performClick();
        waitFor(() -> MainActivity.anyEmergency);
        assertEquals(View.VISIBLE, MainActivity.viewEmergency.getVisibility());
        assertEquals("TX01", request("/v1/report_emergency").getString("id_device"));
    }

    /**
     * Cuts the reply to the button's request, then checks that the progress dialog closes and the
     * retry toast shows.
     */
    private void cutReply(String path, int button) {
        answer(path, 200, "{\"success\":true}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        main.findViewById(button).performClick();
        waitFor(() -> !MainActivity.progress.isShowing());
        assertEquals(main.getString(R.string.message_tekan_ulang_tombol), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutAnswerIsAFailedRequestAndTheButtonWorksAgain() {
        cutReply("/v1/update_status", R.id.btnA);
        answer("/v1/update_status", 200, "{\"success\":true}");
        main.findViewById(R.id.btnA).performClick();
        waitFor(() -> MainActivity.isClickedA);
        cutReply("/v1/update_status", R.id.btnA);
        cutReply("/v1/report_emergency", R.id.btnEmergency);
        main.findViewById(R.id.btnB).performClick();
        cutReply("/v1/report_lost_driver", R.id.btnB);
        answer("/v1/report_lost_driver", 200, "{\"success\":true}");
        main.findViewById(R.id.btnB).performClick();
        waitForSnackbar(main.getString(R.string.mesage_report_delivered));

        // Pushed before the cut accept; accept() then pushes the same id 1002 again, and the held
        // order stays 1002.
        pushOrder("1002", "2");
        cutReply("/v4/order/accept_order", R.id.btn1);
        accept("2");
        cutReply("/v4/order/on_trip_order", R.id.btn2);
        answer("/v4/order/on_trip_order", 200, answerOk("on_trip"));
        main.findViewById(R.id.btn2).performClick();
        waitFor(() -> MainActivity.isTripStarted);
        cutReply("/v4/order/complete_order", R.id.btn3);
        assertTrue(MainActivity.anyOrder);
    }

    @Test
    public void failedDirectionsFetchDrawsNothing() throws Exception {
        answer("/directions/xml", 500, "");
        new ParseXML(MainActivity.map, -6.2, 106.8, -6.18, 106.82);
        request("/directions/xml");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("map", map());
    }
}
