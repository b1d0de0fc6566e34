/*
 * Sends the end-of-trip request for the current order and, on a confirmed success, resets the
 * shared trip state held in MainActivity's static fields and widgets. The caller picks the
 * endpoint through fromApp. The OkHttp callback reads the body on its own thread, then moves to
 * the UI thread to dismiss the progress dialog and inspect the result. On success the flags,
 * buttons, sound and stored order data are reset at once, and a two-second CountDownTimer keeps
 * btn3 styled; its onFinish clears the map, requests GPS updates again and shows a closing dialog.
 * Any failure only clears isEndTrip and shows a retry toast.
 */
package id.oxx.taxiesdriver.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.model.ResponseActionOrder;
import id.oxx.taxiesdriver.request.RequestMethod;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EndTrip {

    private String TAG = "EndTrip.Class";
    private final Activity activity;
    /**
     * Holds the last response body. It is written on the callback thread before runOnUiThread is
     * called and read inside that Runnable, so the assignment must stay ahead of the call.
     */
    private String strResponse;
    private MaterialDialog popUp;
    /**
     * urlPre and urlSuff are reassigned from fromApp on every actionEndTrip call, so they only
     * hold the endpoint of the latest request.
     */
    private String urlPre;
    private String urlSuff;

    public EndTrip(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers the activity for GPS updates with a minimum interval of 1 ms and a minimum
     * distance of 1 m. The activity must implement LocationListener or the cast throws
     * ClassCastException, and without location permission the platform throws SecurityException.
     */
    public void getLocation(){
        MainActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, (LocationListener) activity);
    }

    public void actionEndTrip(String json, final boolean fromApp) throws IOException {
        // fromApp true posts to HTTP_SERVER_V4 + "order/complete_order". False posts to
        // HTTP_SERVER_V1_FROM_OP + "response_order", the same path ReceiveOrder and
        // StartRunningTrip use in that case.
        if(fromApp) {
            urlPre = MainActivity.HTTP_SERVER_V4;
            urlSuff = "order/complete_order";
        } else {
            urlPre = MainActivity.HTTP_SERVER_V1_FROM_OP;
            urlSuff = "response_order";
        }
        RequestMethod.postV2(urlPre + urlSuff, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the flag is cleared and the UI work is posted to the main
                // thread, since the progress dialog and toasts must be handled there.
                MainActivity.isEndTrip = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        toast(activity.getString(R.string.message_tekan_ulang_tombol));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, off the UI thread, because string() performs blocking I/O
                // and can consume the body only once.
                strResponse = response.body().string();
                MainActivity.isEndTrip = false;
                Log.d(TAG,"onResponse: strResponse" + strResponse);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        if(response.isSuccessful()){
                            MainActivity.isEndTrip = false;
                            Gson gson = new Gson();
                            ResponseActionOrder respon = gson.fromJson(strResponse,ResponseActionOrder.class);
                            // isSuccess comes from the parsed JSON, so an HTTP 2xx reply whose
                            // body reports failure still ends in the retry toast.
                            if(respon.isSuccess()){
                                // isEndTrip is true only from here until the timer's onFinish sets
                                // it back to false, about two seconds later.
                                MainActivity.isEndTrip = true;
                                MainActivity.anyOrder = false;
                                MainActivity.isTripStarted = false;
                                MainActivity.isReceiveOrder = false;
                                MainActivity.btn2.setEnabled(false);
                                MainActivity.status = "0";
                                MainActivity.llDetailPassenger.setVisibility(View.INVISIBLE);
                                MainActivity.ding.start();
                                MainActivity.btn3.setEnabled(false);
                                // commit writes synchronously, so the cleared order data is
                                // persisted before the timer starts.
                                MainActivity.editSpOrderData.clear();
                                MainActivity.editSpOrderData.commit();
                                // With a 2000 ms span and a 1000 ms interval, onTick fires at the
                                // start and about once more, keeping btn3 in its active style.
                                // onFinish then runs roughly two seconds after start.
                                new CountDownTimer(2000,1000){

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        MainActivity.btnActive(MainActivity.btn3);
                                    }

                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void onFinish() {
                                        MainActivity.btn3.setBackgroundResource(R.drawable.btn_click_white);
                                        MainActivity.buttonUtama(false,false);
                                        MainActivity.clearMap();
                                        // GPS updates are requested again once the map has been
                                        // cleared.
                                        getLocation();

                                        // The dialog reuses the detail_penumpang layout. Its
                                        // ivUser and tvNamaUser views are overwritten below with a
                                        // check image and a fixed message in place of passenger
                                        // data. cancelable(true) lets the driver dismiss it
                                        // without pressing the button.
                                        popUp = new MaterialDialog.Builder(activity)
                                                .customView(R.layout.detail_penumpang, true)
                                                .neutralText("OKE")
                                                .neutralColor(Color.BLACK)
                                                .buttonsGravity(GravityEnum.CENTER)
                                                .cancelable(true)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.cancel();
                                                    }
                                                }).build();
                                        MainActivity.llDetailPassenger.setVisibility(View.INVISIBLE);
                                        MainActivity.ting.start();
                                        MainActivity.picture = "";
                                        MainActivity.ivPassenger.setImageResource(R.drawable.ic_account_circle_white_hd);
                                        MainActivity.isEndTrip = false;
                                        CircleImageView pic = popUp.getCustomView().findViewById(R.id.ivUser);
                                        TextView u = popUp.getCustomView().findViewById(R.id.tvNamaUser);
                                        u.setText("Terimakasih\nPastikan tidak ada barang yang tertinggal");
                                        pic.setImageResource(R.drawable.checking);
                                        popUp.show();
                                    }
                                }.start();
                            } else{
                                toast(activity.getString(R.string.message_tekan_ulang_tombol));
                                MainActivity.isEndTrip = false;
                            }
                        } else {
                            toast(activity.getString(R.string.message_tekan_ulang_tombol));
                            MainActivity.isEndTrip = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a short toast on the given activity. Every caller here runs it inside a UI-thread
     * Runnable.
     */
    private void toast(String message){
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
