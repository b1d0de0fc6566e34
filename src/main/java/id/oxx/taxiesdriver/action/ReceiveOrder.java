/*
 * Sends the driver's acceptance of an incoming order and applies the server's answer to
 * MainActivity's shared static state. fromApp picks the endpoint, the body is read on the callback
 * thread, and all UI work runs in a Runnable on the UI thread. On success the MediaPlayer is
 * released when status is "0", the countdown is cancelled, the passenger coordinates are saved,
 * and actionSuccessReceiveOrder takes over. Three refusal outcomes, told apart by order_status,
 * each reset the notification, buttons and map and show their own snackbar. Transport errors and
 * non-2xx replies only clear isReceiveOrder and show a retry toast.
 */
package id.oxx.taxiesdriver.action;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.model.ResponseActionOrder;
import id.oxx.taxiesdriver.request.RequestMethod;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ReceiveOrder {

    private String TAG = "ReceiveOrder";
    private String strResponse;
    private final Activity activity;
    private String urlPre;
    private String urlSuff;

    public ReceiveOrder(Activity activity) {
        this.activity = activity;
    }

    public void actionReceiveOrder(String json, final boolean fromApp) throws IOException {
        // fromApp true posts to HTTP_SERVER_V4 + "order/accept_order". False posts to
        // HTTP_SERVER_V1_FROM_OP + "response_order", the path shared with EndTrip and
        // StartRunningTrip in that case.
        if(fromApp) {
            urlPre = MainActivity.HTTP_SERVER_V4;
            urlSuff = "order/accept_order";
        } else {
            urlPre = MainActivity.HTTP_SERVER_V1_FROM_OP;
            urlSuff = "response_order";
        }
        RequestMethod.postV2(urlPre + urlSuff, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the progress dialog is dismissed and the flag cleared on
                // the UI thread. The order notification is left as it was.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        MainActivity.isReceiveOrder = false;
                        toast(activity.getString(R.string.message_tekan_ulang_tombol));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                 // The body is read on the callback thread because string() does blocking I/O and
                 // can consume the body only once.
                 strResponse = response.body().string();
                 // isReceiveOrder is cleared before any parsing and again on the UI thread. Every
                 // path except a confirmed acceptance therefore leaves it false.
                 MainActivity.isReceiveOrder = false;
                Log.d(TAG,"onResponse: strResponse" + strResponse);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        MainActivity.isReceiveOrder = false;
                        if(response.isSuccessful()){
                            MainActivity.isReceiveOrder = false;
                            Gson gson = new Gson();
                            ResponseActionOrder respon = gson.fromJson(strResponse,ResponseActionOrder.class);
                            if(respon.isSuccess()){
                                // On acceptance isReceiveOrder becomes true and isTripStarted is
                                // reset, so the next step starts from a trip that has not begun.
                                MainActivity.isReceiveOrder = true;
                                MainActivity.isTripStarted = false;
                                // The media player is stopped here only when status is "0".
                                // setVolume(0,0) silences it first, then stop and release free it.
                                // Calling these on a player that was already released throws
                                // IllegalStateException, which the catch swallows so the remaining
                                // steps still run.
                                if(MainActivity.status.equals("0")){
                                    try{
                                        MainActivity.mp.setVolume(0f, 0f);
                                        MainActivity.mp.stop();
                                        MainActivity.mp.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Unlike in the refusal branches, the countdown is cancelled
                                // whatever the status.
                                MainActivity.count.cancel();
                                MainActivity.showSnackBar("Order diterima");
                                // latPenumpang and longPenumpang are saved with a synchronous
                                // commit before actionSuccessReceiveOrder runs. StartRunningTrip
                                // clears this same editor once the trip begins.
                                MainActivity.editSpPenumpang.putString("latitude",MainActivity.latPenumpang);
                                MainActivity.editSpPenumpang.putString("longitude", MainActivity.longPenumpang);
                                MainActivity.editSpPenumpang.commit();
                                MainActivity.actionSuccessReceiveOrder();
                            } else if(respon.isSuccess() == false && (respon.getOrder_status().equals("Has been received"))){
                                // The reset steps below are repeated in the next two branches,
                                // which differ only in the snackbar text. A change to the reset
                                // must be made in all three.
                                MainActivity.anyOrder = false;
                                MainActivity.llNotif.setVisibility(View.GONE);
                                MainActivity.stopFlip();
                                MainActivity.btn1.clearAnimation();
                                MainActivity.btnB.setBackgroundResource(R.drawable.btn_click_white);
                                MainActivity.buttonUtama(false,true);
                                MainActivity.clearMap();
                                MainActivity.isReceiveOrder = false;
                                MainActivity.llDetailPassenger.setVisibility(View.INVISIBLE);
                                MainActivity.showSnackBar("Anda telat menerima order, Order telah diterima driver lain");
                                // Here, unlike on success, the countdown is cancelled only when
                                // status is "0", together with the player.
                                if(MainActivity.status.equals("0")){
                                    MainActivity.count.cancel();
                                    try{
                                        MainActivity.mp.setVolume(0f, 0f);
                                        MainActivity.mp.stop();
                                        MainActivity.mp.release();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if(respon.isSuccess() == false && (respon.getOrder_status().equals("canceled or expired"))){
                                MainActivity.anyOrder = false;
                                MainActivity.llNotif.setVisibility(View.GONE);
                                MainActivity.stopFlip();
                                MainActivity.btn1.clearAnimation();
                                MainActivity.btnB.setBackgroundResource(R.drawable.btn_click_white);
                                MainActivity.buttonUtama(false,true);
                                MainActivity.clearMap();
                                MainActivity.isReceiveOrder = false;
                                MainActivity.llDetailPassenger.setVisibility(View.INVISIBLE);
                                MainActivity.showSnackBar("Anda terlambat menerima order, Order telah dibatalkan");
                                if(MainActivity.status.equals("0")) {
                                    MainActivity.count.cancel();
                                    try {
                                        MainActivity.mp.setVolume(0f, 0f);
                                        MainActivity.mp.stop();
                                        MainActivity.mp.release();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else{
                                // Any other refusal, including an order_status that matches
                                // neither string, gets the same reset with a generic snackbar.
                                MainActivity.anyOrder = false;
                                MainActivity.llNotif.setVisibility(View.GONE);
                                MainActivity.stopFlip();
                                MainActivity.btn1.clearAnimation();
                                MainActivity.btnB.setBackgroundResource(R.drawable.btn_click_white);
                                MainActivity.buttonUtama(false,true);
                                MainActivity.clearMap();
                                MainActivity.isReceiveOrder = false;
                                MainActivity.llDetailPassenger.setVisibility(View.INVISIBLE);
                                MainActivity.showSnackBar("Gagal Menerima Order");
                                if(MainActivity.status.equals("0")) {
                                    MainActivity.count.cancel();
                                    try {
                                        MainActivity.mp.setVolume(0f, 0f);
                                        MainActivity.mp.stop();
                                        MainActivity.mp.release();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else{
                            // On a non-2xx reply only the flag is cleared and a retry toast shown.
                            // The notification, buttons and map stay as they were.
                            MainActivity.isReceiveOrder = false;
                            Log.d(TAG, "run: gagal receive order");
                            toast(activity.getString(R.string.message_tekan_ulang_tombol));
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a short toast on the given activity. Every caller here runs it on the UI thread.
     */
    private void toast(String message){
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
