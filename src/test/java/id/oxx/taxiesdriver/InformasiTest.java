/*
 * Checks the driver information screen against per-path server replies. It covers four things: the
 * get_driver fields filling the views, a refused or cut reply clearing the screen or reporting the
 * failure, the version check writing is_version_match, and a token refresh storing and posting the
 * push token. Each test starts from the device registration and default replies set in
 * registered(). versionMatchIsFalseOnlyWhenServerIsNewer depends on a later answer for the same
 * path taking the place of the earlier one.
 */
package id.oxx.taxiesdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import id.oxx.taxiesdriver.fcm.FcmInstanceIDListenerService;
import id.oxx.taxiesdriver.ui.Informasi;

import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The driver's information, and the push token's refresh.
 */
public class InformasiTest extends AppTestBase {
    /**
     * One successful reply carrying every field the screen shows; rating 4.5 and total_rating 12
     * come back as the bar's 4.5 and the text "12".
     */
    private static final String DRIVER = "{\"success\":true,\"name_taxi\":\"Taksi Kita 01\",\"name\":\"Budi\","
            + "\"no_kendaraan\":\"B 1234 XY\",\"no_lambung\":\"K-01\",\"jenis_mobil\":\"Avanza\","
            + "\"no_hp\":\"0812\",\"rating\":4.5,\"total_rating\":12,\"picture\":\"budi.png\"}";
    /**
     * getInstance hands out one instance with a fixed token, so this value equals what the app
     * reads and sends in any test of the same process.
     */
    private static final String TOKEN = FirebaseInstanceId.getInstance().getToken();

    /**
     * Runs before each test: id_device TX01 under the GCM prefs marks the device as registered,
     * and the version reply of 12 is the baseline the version test raises to 13.
     */
    @Before
    public void registered() {
        prefs("GCM").edit().putString("id_device", "TX01").commit();
        answer("/v4/updateFcm", 200, "{\"success\":true}");
        answer("/v1/driver_check_version", 200, "{\"version_code\":\"12\"}");
    }

    /**
     * Casts without a check, so the id must name a TextView in the screen's layout.
     */
    private static String text(Informasi informasi, int id) {
        return ((TextView) informasi.findViewById(id)).getText().toString();
    }

    @Test
    public void driverFieldsComeFromGetDriverAndPushIdIsPosted() throws Exception {
        answer("/v2/get_driver", 200, DRIVER);
        Informasi informasi = start(Informasi.class);
        // The reply is handled after start returns, so the test waits on the name before reading
        // the other fields at once.
        waitFor(() -> text(informasi, R.id.tvNamaDriver).equals("Budi"));
        assertEquals("Taksi Kita 01", text(informasi, R.id.tvNamaTaxi));
        assertEquals("B 1234 XY", text(informasi, R.id.tvPlatNomor));
        assertEquals("K-01", text(informasi, R.id.tvNomorLambung));
        assertEquals("Avanza", text(informasi, R.id.tvJenisMobil));
        assertEquals("0812", text(informasi, R.id.tvNomorHp));
        assertEquals("12", text(informasi, R.id.tvTotalRate));
        assertEquals(4.5f, ((RatingBar) informasi.findViewById(R.id.ratingDriver)).getRating(), 0.01f);

        // The get_driver request carries both the device id from prefs and the push token, and
        // opening the screen also posts the same pair to updateFcm.
        JSONObject asked = request("/v2/get_driver");
        assertEquals("TX01", asked.getString("id_device"));
        assertEquals(TOKEN, asked.getString("reg_id_gcm"));
        JSONObject posted = request("/v4/updateFcm");
        assertEquals("TX01", posted.getString("id_device"));
        assertEquals(TOKEN, posted.getString("fcm_id"));
    }

    @Test
    public void failedAnswerClearsTheDriver() {
        // Status 200 but success false: the screen hides the picture and empties the name and
        // rating rather than keeping old values.
        answer("/v2/get_driver", 200, "{\"success\":false}");
        Informasi informasi = start(Informasi.class);
        View picture = informasi.findViewById(R.id.profile_driver);
        // The picture turning invisible is the sign that the refused reply has been handled.
        waitFor(() -> picture.getVisibility() == View.INVISIBLE);
        assertEquals("", text(informasi, R.id.tvNamaDriver));
        assertEquals(0f, ((RatingBar) informasi.findViewById(R.id.ratingDriver)).getRating(), 0f);
    }

    @Test
    public void cutAnswerShowsTheConnectionFailure() {
        // The body is cut part-way, so the request fails in transport even though the status was
        // 200, and the screen reports it in a snackbar.
        answer("/v2/get_driver", 200, DRIVER).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        Informasi informasi = start(Informasi.class);
        waitFor(() -> informasi.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Gagal Terhubung ke server!", ((TextView) informasi.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void versionMatchIsFalseOnlyWhenServerIsNewer() {
        answer("/v2/get_driver", 200, DRIVER);
        // Replaces the 12 from registered(); with the server at 13 the stored flag must turn
        // false.
        answer("/v1/driver_check_version", 200, "{\"version_code\":\"13\"}");
        start(Informasi.class);
        // Waits until the key exists, since the flag is only checked after the version reply has
        // been handled.
        waitFor(() -> prefs("version").contains("is_version_match"));
        assertFalse(prefs("version").getBoolean("is_version_match", true));

        answer("/v1/driver_check_version", 200, "{\"version_code\":\"12\"}");
        start(Informasi.class);
        // Waits on the value true rather than on the key, because the key already holds false from
        // the first start.
        waitFor(() -> prefs("version").getBoolean("is_version_match", false));
        assertTrue(prefs("version").getBoolean("is_version_match", false));
    }

    @Test
    public void refreshedTokenIsStoredAndPosted() throws Exception {
        // Drives the token service directly, with no screen open: it stores the token under the
        // GCM id and posts it with the id_device written in registered().
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(TOKEN, prefs("GCM").getString("id", ""));
        JSONObject posted = request("/v4/updateFcm");
        assertEquals("TX01", posted.getString("id_device"));
        assertEquals(TOKEN, posted.getString("fcm_id"));
    }
}
