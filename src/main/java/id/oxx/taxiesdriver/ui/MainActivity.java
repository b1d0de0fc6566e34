/*
 * Receives orders, cancels and messages over EventBus and turns each into screen state: an order
 * shows its panel, blinks and rings, and starts a countdown that drops it on expiry. The buttons
 * post JSON bodies through the action objects in a fixed path: accept with button 1, start with
 * button 2, end with button 3. The static views, flags and editors are shared with those objects
 * and with dropOrder. They are all set in onCreate, so nothing static may be used before the
 * activity is created.
 */
package id.oxx.taxiesdriver.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.action.EndTrip;
import id.oxx.taxiesdriver.action.ReceiveOrder;
import id.oxx.taxiesdriver.action.Report;
import id.oxx.taxiesdriver.action.StartRunningTrip;
import id.oxx.taxiesdriver.action.UpdateStatusTaxi;
import id.oxx.taxiesdriver.fcm.ListenerFCMService;
import id.oxx.taxiesdriver.json_encoder.JsonEncode;
import id.oxx.taxiesdriver.model.EventCancelOrder;
import id.oxx.taxiesdriver.model.EventGotoBook;
import id.oxx.taxiesdriver.model.EventOther;
import id.oxx.taxiesdriver.model.EventQuickBook;
import id.oxx.taxiesdriver.ui.helper.ParseXML;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen. It shows the incoming orders that ListenerFCMService posts, and drives the
 * taxi's status, the order's accept, start and end, the reports and the route through the action
 * classes, which read and change its static views and state.
 */
public class MainActivity extends AppCompatActivity
        implements LocationListener, View.OnClickListener, OnMapReadyCallback {
    /**
     * The one setting for the servers and the directions service: the system property
     * taxies.server, else this machine.
     */
    public static String SERVER = System.getProperty("taxies.server", "http://localhost:8099/");
    /**
     * These URLs are concatenated once, when the class loads, so changing SERVER later does not
     * change them; each one has to be set on its own.
     */
    public static String HTTP_SERVER_V1 = SERVER + "v1/";
    public static String HTTP_SERVER_V2 = SERVER + "v2/";
    public static String HTTP_SERVER_V4 = SERVER + "v4/";
    public static String HTTP_SERVER_V1_FROM_OP = SERVER + "v1/operator/";

    /**
     * Kept so onDestroy can remove this activity as a location listener.
     */
    public static LocationManager locationManager;
    public static ProgressDialog progress;
    /**
     * "0" while the taxi is active and free, "1" while it is not active.
     */
    public static String status = "0";
    /**
     * picture is a path appended to HTTP_SERVER_V1 for the passenger photo. The two coordinates
     * are the pick-up point, kept as strings until drawRoute parses them.
     */
    public static String picture = "", id_order, latPenumpang, longPenumpang;
    /**
     * isClickedA turns true in actionNonActive and false when buttonUtama frees the taxi; button A
     * uses it to choose which status to send. isVisible follows onResume and onPause.
     */
    public static boolean isEndTrip, anyOrder, isTripStarted, isReceiveOrder, isTappedTwice,
            anyEmergency, isClickedA, isBusy, isVisible;
    public static Button btn1, btn2, btn3, btnA, btnB;
    public static LinearLayout llNotif, llDetailPassenger;
    public static View viewEmergency, vSnackBar;
    public static CircleImageView ivPassenger;
    /**
     * mp is the looping alert for one order: onOrder creates it and dropOrder stops and releases
     * it.
     */
    public static MediaPlayer ding, ting, mp;
    /**
     * Set only in onOrder. dropOrder runs only from its onFinish or from onCancel while anyOrder
     * is true, so count is set whenever it is cancelled.
     */
    public static CountDownTimer count;
    public static GoogleMap map;
    /**
     * Both are committed synchronously, so the stored order data matches memory as soon as the
     * call returns.
     */
    public static SharedPreferences.Editor editSpOrderData, editSpPenumpang;

    private static final String TAG = "MainActivity";
    private static ViewFlipper flipper;
    /**
     * Last GPS fix, null until the first onLocationChanged.
     */
    private static Location taxiLocation;
    /**
     * The order held since it came in, until it ends or is dropped.
     */
    private static EventQuickBook order;
    /**
     * Empty string when no id_device has been stored under the GCM preferences.
     */
    private String idDevice;
    private UpdateStatusTaxi updateStatusTaxi;
    private ReceiveOrder receiveOrder;
    private StartRunningTrip startRunningTrip;
    private EndTrip endTrip;
    private Report report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        idDevice = getSharedPreferences("GCM", MODE_PRIVATE).getString("id_device", "");
        editSpOrderData = getSharedPreferences("orderData", MODE_PRIVATE).edit();
        editSpPenumpang = getSharedPreferences("penumpang", MODE_PRIVATE).edit();

        btnA = findViewById(R.id.btnA);
        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        btnB = findViewById(R.id.btnB);
        // All seven buttons share onClick, which picks the action by view id.
        for (int id : new int[]{R.id.btnA, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btnB,
                R.id.btnEmergency, R.id.btnInfo}) {
            findViewById(id).setOnClickListener(this);
        }
        llNotif = findViewById(R.id.llNotif);
        flipper = findViewById(R.id.flipper);
        llDetailPassenger = findViewById(R.id.llDetailPassenger);
        ivPassenger = findViewById(R.id.ivUser);
        viewEmergency = findViewById(R.id.viewEmergency);
        vSnackBar = findViewById(R.id.main);

        // Shown before each request. It cannot be cancelled by the user, so every path must
        // dismiss it; onClick does so itself when a call throws IOException.
        progress = new ProgressDialog(this);
        progress.setMessage("loading");
        progress.setCancelable(false);
        ding = MediaPlayer.create(this, R.raw.ding);
        ting = MediaPlayer.create(this, R.raw.ting);

        updateStatusTaxi = new UpdateStatusTaxi(this);
        receiveOrder = new ReceiveOrder(this);
        startRunningTrip = new StartRunningTrip(this);
        endTrip = new EndTrip(this);
        report = new Report(this);

        // Start state: no order buttons, button A enabled, and the next order let in; status is
        // not changed.
        buttonUtama(false, false);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS updates, asked for the way EndTrip asks again after each trip.
        endTrip.getLocation();
        // Registering last means no event reaches a subscriber before the views and editors it
        // uses are set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the bus from delivering to a destroyed activity, and removing
        // updates stops location calls to it.
        EventBus.getDefault().unregister(this);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnA:
                    progress.show();
                    // The status sent flips the current one: with isClickedA false (the start
                    // state) the body carries status "1" and the inactive call runs; after
                    // actionNonActive it carries "0" and the active call runs.
                    String json = JsonEncode.json("id_device", idDevice, "status", isClickedA ? "0" : "1");
                    if (isClickedA) {
                        updateStatusTaxi.updateStatusTaxiActive(json);
                    } else {
                        updateStatusTaxi.updateStatusTaxiInactive(json);
                    }
                    break;
                case R.id.btn1:
                    progress.show();
                    receiveOrder.actionReceiveOrder(orderJson("accept"), fromApp());
                    break;
                case R.id.btn2:
                    progress.show();
                    startRunningTrip.actionStartRunningTrip(orderJson("start"), fromApp());
                    break;
                case R.id.btn3:
                    progress.show();
                    endTrip.actionEndTrip(orderJson("end"), fromApp());
                    break;
                case R.id.btnB:
                    // The first tap only asks for a second one.
                    if (!isTappedTwice) {
                        isTappedTwice = true;
                        showSnackBar("Tekan sekali lagi untuk melapor");
                    } else {
                        progress.show();
                        report.reportFoundDriver(positionJson());
                    }
                    break;
                case R.id.btnEmergency:
                    progress.show();
                    report.reportEmergency(positionJson());
                    break;
                case R.id.btnInfo:
                    startActivity(new Intent(this, Informasi.class));
                    break;
            }
        } catch (IOException e) {
            Log.w(TAG, "onClick: ", e);
            progress.dismiss();
            showSnackBar(getString(R.string.message_tekan_ulang_tombol));
        }
    }

    /**
     * App orders (types 1 and 2) go to the V4 order endpoints, operator orders (type 3) to V1.
     */
    private static boolean fromApp() {
        // Type "1" or "2" gives true and type "3" gives false. With no order held it is false, so
        // V1 is used.
        return order != null && !"3".equals(order.getOrderType());
    }

    private String orderJson(String response) {
        // For example, orderJson("accept") gives {"id_device":…,"order_id":…,"response":"accept"},
        // with the three names in that order.
        return JsonEncode.json("id_device", idDevice, "order_id", id_order, "response", response);
    }

    private String positionJson() {
        // Reading the field once keeps latitude and longitude from the same fix, even if
        // onLocationChanged replaces it in between. Without a fix, both values are empty strings.
        Location at = taxiLocation;
        return JsonEncode.json("id_device", idDevice,
                "latitude", at == null ? "" : String.valueOf(at.getLatitude()),
                "longitude", at == null ? "" : String.valueOf(at.getLongitude()));
    }

    /**
     * Every incoming order type extends EventQuickBook, so this one subscriber gets them all.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrder(EventQuickBook event) {
        // A new order replaces any held one; the fields below are overwritten, not merged.
        order = event;
        id_order = event.getOrderId();
        latPenumpang = event.getPickUpLatitude();
        longPenumpang = event.getPickUpLongitude();
        picture = event.getPicture();
        anyOrder = true;
        // Stored so the order id and type can be read from preferences; dropOrder clears them
        // again.
        editSpOrderData.putString("id_order", id_order).putString("order_type", event.getOrderType()).commit();

        ((TextView) findViewById(R.id.tvOrderName)).setText(event.getName());
        ((TextView) findViewById(R.id.tvOrderLocation)).setText(event.getPickUpLocation());
        ((TextView) findViewById(R.id.tvNamaUser)).setText(event.getName() + "\n" + event.getPickUpLocation());
        llNotif.setVisibility(View.VISIBLE);
        flipper.startFlipping();
        // Button 1 on and button A off while the order waits for an answer.
        buttonUtama(true, false);
        // Fades button 1 between full and 30% opacity every half second, reversing forever until
        // clearAnimation in dropOrder or actionSuccessReceiveOrder.
        Animation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        btn1.startAnimation(blink);

        mp = MediaPlayer.create(this, R.raw.order);
        mp.setLooping(true);
        mp.start();
        // A null or non-numeric timer makes parseLong throw, which leaves the 30-second default.
        // For example, "45" gives a 45 000 ms countdown ticking each second.
        long seconds = 30;
        try {
            seconds = Long.parseLong(event.getTimer());
        } catch (NumberFormatException e) {
            Log.w(TAG, "onOrder: no timer, " + seconds + " s");
        }
        count = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds left on the accept button.
                btn1.setText("Terima " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // An order not answered before the countdown ends is dropped as missed.
                dropOrder("Order terlewat");
            }
        }.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancel(EventCancelOrder event) {
        // With no order held there is nothing to drop, so a cancel is ignored.
        if (anyOrder) {
            dropOrder("Order dibatalkan penumpang");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOther(EventOther event) {
        showSnackBar(event.getMessage());
    }

    private static void dropOrder(String message) {
        // Resets the order flags before the views, so the state is clear even if a later step
        // fails.
        anyOrder = false;
        isReceiveOrder = false;
        isTripStarted = false;
        count.cancel();
        // The alert may already be released, and stopping it then throws; the catch keeps the rest
        // of the reset running.
        try {
            mp.stop();
            mp.release();
        } catch (Exception e) {
            Log.w(TAG, "dropOrder: alert already released", e);
        }
        llNotif.setVisibility(View.GONE);
        stopFlip();
        btn1.clearAnimation();
        llDetailPassenger.setVisibility(View.INVISIBLE);
        // Frees the taxi as well as turning the order buttons off, unlike the start state in
        // onCreate.
        buttonUtama(false, true);
        clearMap();
        // Clears both preference stores, so no order or passenger data survives a dropped order.
        editSpOrderData.clear().commit();
        editSpPenumpang.clear().commit();
        showSnackBar(message);
    }

    public static void btnActive(View view) {
        view.setBackgroundColor(Color.parseColor("#FFC107"));
    }

    /**
     * onOrder true enables button 1 for the held order; false turns the order buttons off, turns
     * button A on and lets the next order come in. free makes the taxi active and free again.
     */
    public static void buttonUtama(boolean onOrder, boolean free) {
        btn1.setEnabled(onOrder);
        // Resets the label, removing the countdown digits onTick wrote.
        btn1.setText("Terima");
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        btnA.setEnabled(!onOrder);
        if (!onOrder) {
            ListenerFCMService.isBusOrderComingPosted = false;
        }
        if (free) {
            btnA.setBackgroundResource(R.drawable.btn_click_white);
            isClickedA = false;
            status = "0";
            isBusy = false;
        }
    }

    public static void clearMap() {
        // map is null until onMapReady, so this needs the map to be ready first.
        map.clear();
    }

    public static void showSnackBar(String message) {
        // Anchored to the main layout view taken in onCreate.
        Snackbar.make(vSnackBar, message, Snackbar.LENGTH_LONG).show();
    }

    public static void stopFlip() {
        flipper.stopFlipping();
    }

    /**
     * The order is taken: the passenger panel shows, and the route leads to the pick-up.
     */
    public static void actionSuccessReceiveOrder() {
        llNotif.setVisibility(View.GONE);
        stopFlip();
        btn1.clearAnimation();
        btn1.setEnabled(false);
        btn1.setText("Terima");
        btn2.setEnabled(true);
        llDetailPassenger.setVisibility(View.VISIBLE);
        // Glide is given the application context, so the load is not tied to this activity's
        // lifecycle.
        Glide.with(ivPassenger.getContext().getApplicationContext()).load(HTTP_SERVER_V1 + picture).into(ivPassenger);
        drawRoute(latPenumpang, longPenumpang);
    }

    /**
     * The trip runs: button 3 ends it, and the route leads to the drop-off when the order has one.
     */
    public static void actionStartTrip() {
        btn2.setEnabled(false);
        btn3.setEnabled(true);
        // Only EventGotoBook carries a drop-off; for the other order types the pick-up route stays
        // on the map.
        if (order instanceof EventGotoBook) {
            drawRoute(((EventGotoBook) order).getDropLatitude(), ((EventGotoBook) order).getDropLongitude());
        }
    }

    public static void actionNonActive() {
        // The opposite of the free part of buttonUtama: red button, status "1", busy.
        btnA.setBackgroundResource(R.drawable.btn_click_red);
        isClickedA = true;
        status = "1";
        isBusy = true;
    }

    /**
     * A route from the taxi's last position; none before the first position or without a valid
     * destination.
     */
    private static void drawRoute(String latitude, String longitude) {
        // No fix yet, or a missing coordinate, means no route at all.
        if (taxiLocation == null || latitude == null || longitude == null) {
            return;
        }
        try {
            // A coordinate that is not a number throws before any route is requested, and is only
            // logged.
            new ParseXML(map, taxiLocation.getLatitude(), taxiLocation.getLongitude(),
                    Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (NumberFormatException e) {
            Log.w(TAG, "drawRoute: no destination", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Kept for positionJson and drawRoute; nothing is redrawn here.
        taxiLocation = location;
    }

    /**
     * Required by LocationListener; nothing here reacts to provider status or to a provider being
     * switched on or off.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
