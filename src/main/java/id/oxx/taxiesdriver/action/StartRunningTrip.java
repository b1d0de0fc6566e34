/*
 * Sends the request that starts the running trip and, on a confirmed success, switches
 * MainActivity's shared state to the trip. It sets isTripStarted, clears the map, calls
 * actionStartTrip and wipes the passenger data that ReceiveOrder stored. fromApp picks the
 * endpoint as in the other actions, the body is read on the callback thread, and UI work runs on
 * the UI thread. Every failure path leaves isTripStarted false and shows a retry toast.
 */
package id.oxx.taxiesdriver.action;

import android.app.Activity;
import android.util.Log;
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

public class StartRunningTrip {

    private String TAG = "StartRunningTrip";
    private final Activity activity;
    private String strResponse;
    private String urlPre;
    private String urlSuff;

    public StartRunningTrip(Activity activity) {
        this.activity = activity;
    }

    public void actionStartRunningTrip(String json, final boolean fromApp) throws IOException {
        // fromApp true posts to HTTP_SERVER_V4 + "order/on_trip_order". False posts to
        // HTTP_SERVER_V1_FROM_OP + "response_order", shared with the other actions in that case.
        if(fromApp) {
            urlPre = MainActivity.HTTP_SERVER_V4;
            urlSuff = "order/on_trip_order";
        } else {
            urlPre = MainActivity.HTTP_SERVER_V1_FROM_OP;
            urlSuff = "response_order";
        }
        RequestMethod.postV2(urlPre + urlSuff, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.isTripStarted = false;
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
                // The body is read on the callback thread because string() does blocking I/O and
                // can consume the body only once.
                strResponse = response.body().string();
                // isTripStarted is cleared before parsing and again on each failure path, so only
                // a confirmed success leaves it true.
                MainActivity.isTripStarted = false;
                Log.d(TAG,"onResponse: strResponse" + strResponse);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        MainActivity.isTripStarted = false;
                        if(response.isSuccessful()){
                            MainActivity.isTripStarted = false;
                            Gson gson = new Gson();
                            ResponseActionOrder respon = gson.fromJson(strResponse,ResponseActionOrder.class);
                            if(respon.isSuccess()){
                                MainActivity.isTripStarted = true;
                                // The map is cleared before actionStartTrip runs, so that call
                                // begins with an empty map.
                                MainActivity.map.clear();
                                MainActivity.actionStartTrip();
                                // Clears the editor that holds the latitude and longitude saved by
                                // ReceiveOrder, committing synchronously.
                                MainActivity.editSpPenumpang.clear();
                                MainActivity.editSpPenumpang.commit();
                            } else{
                                MainActivity.isTripStarted = false;
                                toast(activity.getString(R.string.message_tekan_ulang_tombol));
                            }
                        } else {
                            MainActivity.isTripStarted = false;
                            toast(activity.getString(R.string.message_tekan_ulang_tombol));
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
