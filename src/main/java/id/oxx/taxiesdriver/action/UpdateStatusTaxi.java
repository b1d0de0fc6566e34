/*
 * Sends the driver's taxi status to the server's "update_status" endpoint through
 * RequestMethod.post, in an "active" and an "inactive" variant that share the same URL and payload
 * handling. Each outcome arrives through an OkHttp Callback, and both callbacks switch to the UI
 * thread via the activity before touching views. A request counts as successful only when the HTTP
 * status is successful and the parsed ShortResponse reports success. MainActivity.progress must be
 * set before either call, because every outcome dismisses it.
 */
package id.oxx.taxiesdriver.action;

import android.app.Activity;
import android.util.Log;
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

public class UpdateStatusTaxi {
    private String TAG = "UpdateStatus";
    /**
     * Used as the toast context, for string resources and to reach the UI thread from the network
     * callbacks.
     */
    private final Activity activity;

    public UpdateStatusTaxi(Activity activity) {
        this.activity = activity;
    }


    public void updateStatusTaxiActive(String gsonString) throws IOException {
        // The method returns before the server answers, so callers must not assume the status
        // changed when it returns.
        RequestMethod.post(MainActivity.HTTP_SERVER_V1 + "update_status", gsonString, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network-level failure gives the same message_tekan_ulang_tombol toast as a
                // rejected request.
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
                // The body is read here, outside the UI runnable, because string() does blocking
                // I/O and an OkHttp body can be consumed only once.
                final String strResponse = response.body().string();
                Log.d(TAG, "onResponse: strResponse" + strResponse);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();
                        // A non-2xx status and a body with success false both end in the same
                        // message_tekan_ulang_tombol toast, with no state changed.
                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            ShortResponse shortResponse = gson.fromJson(strResponse, ShortResponse.class);

                            if (shortResponse.isSuccess()) {

                                //mengubah icon btnA agar tidak terwarna
                                MainActivity.btnA.setBackgroundResource(R.drawable.btn_click_white);
                                // These writes reset static MainActivity state directly: button A
                                // is no longer marked clicked, status becomes "0" and isBusy is
                                // cleared.
                                MainActivity.isClickedA = false;
                                MainActivity.status = "0";
                                MainActivity.isBusy = false;

                                toast("Taksi aktif");
                            } else {
                                toast(activity.getString(R.string.message_tekan_ulang_tombol));
                            }

                        } else {
                            toast(activity.getString(R.string.message_tekan_ulang_tombol));
                        }
                    }
                });
            }

        });
    }

    /**
     * Shows a short toast; every caller in this class runs inside runOnUiThread, as Toast
     * requires.
     */
    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same URL as updateStatusTaxiActive, so the server can tell the two requests apart
     * only by the content of gsonString.
     */
    public void updateStatusTaxiInactive(String gsonString) throws IOException {
        RequestMethod.post(MainActivity.HTTP_SERVER_V1 + "update_status", gsonString, new Callback() {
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
                final String strResponse = response.body().string();
                Log.d(TAG, "onResponse: strResponse" + strResponse);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.progress.dismiss();

                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            ShortResponse shortResponse = gson.fromJson(strResponse, ShortResponse.class);

                            if (shortResponse.isSuccess()) {

                                // The UI reset for the inactive state is left to
                                // MainActivity.actionNonActive rather than done here.
                                MainActivity.actionNonActive();
                                toast("Taksi Non Aktif");
                            } else {
                                toast(activity.getString(R.string.message_tekan_ulang_tombol));
                            }

                        } else {
                            toast(activity.getString(R.string.message_tekan_ulang_tombol));
                        }
                    }
                });
            }
        });
    }

}
