/*
 * Posts two kinds of driver report and shows the outcome on MainActivity's shared widgets.
 * reportFoundDriver is guarded by the isReported flag, so each instance sends only one such
 * request at a time. The flag is set before posting and is cleared on any failure, or after a
 * two-second timer that follows a successful report. reportEmergency has no such guard; on success
 * it reveals the emergency view and sets anyEmergency. Both read the body on the callback thread
 * and parse it into ShortResponse on the UI thread. Transport errors, non-2xx replies and a false
 * success field all end in a retry toast.
 */
package id.oxx.taxiesdriver.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.model.ShortResponse;
import id.oxx.taxiesdriver.request.RequestMethod;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class Report {
    private String TAG = "Report";
    private String strResponse;
    private final Activity activity;
    /**
     * Stays true from the moment a report is sent until it fails or the post-success timer
     * finishes.
     */
    private boolean isReported = false;

    public Report(Activity activity) {
        this.activity = activity;
    }

    public void reportFoundDriver(String json) throws IOException {
        if (!isReported){
            // The flag is set before the request goes out, so a second call during the request
            // takes the else branch and sends nothing.
            isReported = true;
            // Uses post and HTTP_SERVER_V1, not the postV2 path the trip actions use.
            RequestMethod.post(MainActivity.HTTP_SERVER_V1 + "report_lost_driver", json, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Clearing the flag on failure lets a later call send the report again.
                    isReported = false;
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
                    // The body is read on the callback thread because string() does blocking I/O
                    // and can consume the body only once.
                    strResponse = response.body().string();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.progress.dismiss();
                            Log.d(TAG, "report strResponse " + strResponse);
                            if(response.isSuccessful()){
                                Gson gson = new Gson();
                                ShortResponse result = gson.fromJson(strResponse,ShortResponse.class);
                                if(result.isSuccess()){
                                    Snackbar.make(MainActivity.vSnackBar, activity.getString(R.string.mesage_report_delivered), Snackbar.LENGTH_SHORT).show();
                                    // The timer runs for two seconds. onTick keeps btnB red and
                                    // the flag set. onFinish resets the tap state, the main
                                    // buttons, btnB and the map, then clears the flag so a new
                                    // report can be sent.
                                    new CountDownTimer(2000,1000){
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            MainActivity.btnB.setBackgroundResource(R.drawable.btn_click_red);
                                            isReported = true;
                                        }
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void onFinish() {
                                            MainActivity.isTappedTwice = false;
                                            MainActivity.buttonUtama(false,false);
                                            MainActivity.btnB.setBackgroundResource(R.drawable.btn_click_white);
                                            MainActivity.clearMap();
                                            isReported = false;
                                        }
                                    }.start();
                                } else {
                                    // A false success field and a non-2xx reply both clear the
                                    // flag, so the retry the toast prompts for is not blocked.
                                    isReported = false;
                                    toast(activity.getString(R.string.message_tekan_ulang_tombol));
                                }
                            } else {
                                isReported = false;
                                toast(activity.getString(R.string.message_tekan_ulang_tombol));
                            }
                        }
                    });
                }
            });
        }else{
            // On a duplicate call no request is made. The progress dialog is dismissed if it
            // exists, since no callback will dismiss it.
            if (MainActivity.progress != null){
                MainActivity.progress.dismiss();
            }
            Log.d(TAG, "reportFoundDriver: has reported");

        }
    }

    private void toast(String string){
        Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * No duplicate guard here: each call sends a new request.
     */
    public void reportEmergency(String json) throws IOException {
        RequestMethod.post(MainActivity.HTTP_SERVER_V1 + "report_emergency", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
                // A local final copy, unlike the field used in reportFoundDriver, so the Runnable
                // can capture it.
                final String strResponse = response.body().string();
                Log.d(TAG, "onResponse: " + strResponse);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        if(response.isSuccessful()){
                            Gson gson = new Gson();
                            ShortResponse result = gson.fromJson(strResponse,ShortResponse.class);
                            if (result.isSuccess()){
                                // On success the emergency view is shown and anyEmergency is set.
                                // Nothing in this method hides the view again.
                                MainActivity.viewEmergency.setVisibility(View.VISIBLE);
                                MainActivity.anyEmergency = true;
                            } else{
                                toast(activity.getString(R.string.message_tekan_ulang_tombol));
                            }
                        } else{
                            toast(activity.getString(R.string.message_tekan_ulang_tombol));
                        }
                    }
                });
            }
        });
    }
}
