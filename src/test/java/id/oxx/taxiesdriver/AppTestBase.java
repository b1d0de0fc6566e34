/*
 * Each test gets a fresh MockWebServer whose dispatcher answers by path from a map the test fills,
 * with 404 for anything else. The static server URLs and order flags of MainActivity persist
 * between tests in one JVM, so each test resets them. Activities built through start are paused,
 * stopped and destroyed afterwards. request and waitFor let a test match what the app sent and
 * wait for the main looper's work.
 */
package id.oxx.taxiesdriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import id.oxx.taxiesdriver.fcm.ListenerFCMService;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Points the app's server setting at a MockWebServer, and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MockWebServer server;
    /**
     * Concurrent because the dispatcher reads it on the server's threads while the test thread
     * writes it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Requests already taken from the server but not yet asked for, in arrival order.
     */
    private final List<RecordedRequest> taken = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void pointAtServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matches on the encoded path only, so any query is ignored.
                return answers.getOrDefault(request.getRequestUrl().encodedPath(), new MockResponse().setResponseCode(404));
            }
        });
        server.start();
        // The device's player: each sound lasts ten minutes, so a looping one needs no loop here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        String root = server.url("/").toString();
        // Each URL is set by hand because MainActivity builds them from SERVER only once, when the
        // class loads.
        MainActivity.SERVER = root;
        MainActivity.HTTP_SERVER_V1 = root + "v1/";
        MainActivity.HTTP_SERVER_V2 = root + "v2/";
        MainActivity.HTTP_SERVER_V4 = root + "v4/";
        MainActivity.HTTP_SERVER_V1_FROM_OP = root + "v1/operator/";
        // Static flags carry over from earlier tests; these are the values a freshly loaded class
        // would have.
        ListenerFCMService.isBusOrderComingPosted = false;
        MainActivity.id_order = null;
        MainActivity.anyOrder = false;
        MainActivity.isTappedTwice = false;
        MainActivity.anyEmergency = false;
        MainActivity.isClickedA = false;
        MainActivity.status = "0";
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<?> controller : started) {
            // Destroying the activity runs its onDestroy, which unregisters it from EventBus so
            // its subscribers cannot react in later tests.
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    protected <T extends Activity> T start(Class<T> type) {
        // setup runs the lifecycle through resume, so onCreate has run and the activity is
        // registered on EventBus before the test continues.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        return controller.get();
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The server's answer to every request for this path, whatever its query, from now on; the
     * caller may still change it, e.g. to cut the connection.
     */
    protected MockResponse answer(String path, int code, String body) {
        // The same MockResponse is served for every matching request.
        MockResponse response = new MockResponse().setResponseCode(code).setBody(body);
        answers.put(path, response);
        return response;
    }

    /**
     * The body of the next request for this path, or its query when it has no body; requests for
     * other paths wait for their own call.
     */
    protected JSONObject request(String path) throws Exception {
        // Scans the requests held so far, and takes one more from the server only once all have
        // been checked. For example, with a held request for /v1/a, a call for /v1/b takes the
        // next request; if that one matches, it is returned and /v1/a stays held.
        for (int i = 0; ; i++) {
            if (i == taken.size()) {
                // Waits up to five seconds for each further request before failing.
                RecordedRequest next = server.takeRequest(5, TimeUnit.SECONDS);
                if (next == null) {
                    throw new AssertionError("no request for " + path);
                }
                taken.add(next);
            }
            HttpUrl url = taken.get(i).getRequestUrl();
            if (url.encodedPath().equals(path)) {
                // Removing the request means a later call for the same path gets the next request,
                // not this one.
                String body = taken.remove(i).getBody().readUtf8();
                JSONObject query = new JSONObject();
                for (String name : url.queryParameterNames()) {
                    query.put(name, url.queryParameter(name));
                }
                // A request without a body, such as a GET, yields its query parameters as a JSON
                // object instead.
                return body.isEmpty() ? query : new JSONObject(body);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, while OkHttp and other threads work.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with a 10 ms sleep each, so about five seconds plus the work run on
        // the looper.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks other threads have posted to the main looper by now, such as EventBus
            // MAIN deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected static Intent waitForStarted(Activity activity) {
        // A one-slot array so the lambda can hand back the intent it finds.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each call waits for the next
        // started activity.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
