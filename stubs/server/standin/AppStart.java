// The host's part of a run of the app here (stubs/start.sh runs it): it starts the stand-in server,
// runs the app under Robolectric from its launcher activity SplashScreen, opens each activity the
// app starts, and after each step prints the screen's texts, its dialog and its toasts. It reads
// the user's steps and the device's events from standard input, one a line:
//   type <view id> <text> | tap <view id> | back | wait <seconds> (the clock moves on)
//   location <latitude> <longitude> (a GPS fix)
//   order <order id> (the stand-in server pushes an order of its data file)
//   push <key>=<value> ... (any other push message) | token (the push service refreshes the token)
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import id.oxx.taxiesdriver.fcm.FcmInstanceIDListenerService;
import id.oxx.taxiesdriver.fcm.ListenerFCMService;
import id.oxx.taxiesdriver.ui.MainActivity;
import id.oxx.taxiesdriver.ui.SplashScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Toast toast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(System.getProperty("taxies.data", "stubs/server/data.json"));
        server.start(URI.create(MainActivity.SERVER).getPort());
        // The device's player: each sound lasts ten minutes, so a looping one needs no loop here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        try {
            open(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    System.out.println("> " + line.trim());
                    step(line.trim().split(" +"), server);
                    settle();
                }
            }
        } finally {
            server.stop();
        }
    }

    private void step(String[] words, StandInServer server) throws Exception {
        Activity top = screens.peek().get();
        switch (words[0]) {
            case "type":
                ((TextView) view(top, words[1])).setText(String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                break;
            case "tap":
                view(top, words[1]).performClick();
                break;
            case "back":
                top.finish();
                break;
            case "wait":
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    Thread.sleep(50);
                }
                break;
            case "location":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                shadowOf(MainActivity.locationManager).simulateLocation(fix);
                break;
            case "order":
            case "push":
                Map<String, String> data = new HashMap<>();
                if (words[0].equals("order")) {
                    data.putAll(server.order(words[1]));
                    data.put("transaction_type", "order_is_coming");
                } else {
                    for (int i = 1; i < words.length; i++) {
                        data.put(words[i].split("=", 2)[0], words[i].split("=", 2)[1]);
                    }
                }
                Robolectric.buildService(ListenerFCMService.class).create().get()
                        .onMessageReceived(new RemoteMessage("stand-in server", "m" + System.nanoTime(), data));
                break;
            case "token":
                Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();
                break;
            default:
                System.out.println("unknown step");
        }
    }

    /**
     * A view of the dialog on top, else of the activity.
     */
    private static View view(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private void open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            print();
            screens.peek().pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Lets the app's threads and the main looper work for a second, and opens what the app starts.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screens.peek().get()).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else if (screens.peek().get().isFinishing() && screens.stream().anyMatch(s -> !s.get().isFinishing())) {
                screens.pop().pause().stop().destroy();
                while (screens.peek().get().isFinishing()) {
                    screens.pop().destroy();
                }
                screens.peek().restart().resume();
            }
            Thread.sleep(20);
        }
        print();
    }

    private void print() {
        Activity top = screens.peek().get();
        StringBuilder out = new StringBuilder("== " + top.getClass().getSimpleName() + (top.isFinishing() ? " (closed) ==\n" : " ==\n"));
        texts(top.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = "";
        try {
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        } catch (RuntimeException generatedId) {
            // a view id made at run time has no name
        }
        if (view instanceof TextView && (!id.isEmpty() || ((TextView) view).getText().length() > 0)) {
            TextView text = (TextView) view;
            out.append(id).append(text.getText()).append(text.isEnabled() ? "" : " (off)")
                    .append(text.getError() == null ? "" : " (error: " + text.getError() + ")").append('\n');
        } else if (view instanceof RatingBar) {
            out.append(id).append(((RatingBar) view).getRating()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
