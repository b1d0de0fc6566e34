/*
 * Handles a refreshed FCM registration token. It stores the token under "id" in the private "GCM"
 * preferences, then sends it with the stored id_device to the server's "updateFcm" endpoint. The
 * call goes through RequestMethodV2.updateFcm, which returns its answer as a String, so it runs on
 * the thread that called onTokenRefresh. Failures show a snackbar only while
 * MainActivity.isVisible is true.
 */
package id.oxx.taxiesdriver.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;

import id.oxx.taxiesdriver.model.CoreResponseModel;
import id.oxx.taxiesdriver.request.RequestMethodV2;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {
    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences sharedPrefGCM = getSharedPreferences("GCM", Context.MODE_PRIVATE);
        // When no id_device was stored this defaults to an empty string, and it is still sent as
        // is.
        String id_device = sharedPrefGCM.getString("id_device", "");
        Log.d(TAG, "id device: " + id_device + ", refreshed token received: " + (refreshedToken != null));

        // With a null token nothing is stored or sent; the refresh is only logged.
        if (refreshedToken != null) {
            //Mengirim token ke server
            SharedPreferences.Editor SPEditGCM = sharedPrefGCM.edit();

            //menambah isi SharePreferences id
            SPEditGCM.putString("id", refreshedToken);
            SPEditGCM.commit();

            //Saving Data
            SPEditGCM.apply();
            // The token is saved locally before the server call, so the stored copy stays even
            // when the update fails.
            doUpdateFcm(id_device,refreshedToken);

            if(SPEditGCM.commit()){
                Log.d(TAG, "onTokenRefresh: token commited");
            }
        }else{
            Log.d(TAG, "onTokenRefresh: refreshed token is null");
        }
    }

    /**
     * Builds the body {"id_device": ..., "fcm_id": ...} and posts it.
     */
    public void doUpdateFcm(String idDevice, String idFcm) {
        JSONObject object_data = new JSONObject();
        try {
            object_data.put("id_device", idDevice);
            object_data.put("fcm_id", idFcm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String strResponse = RequestMethodV2.updateFcm(MainActivity.HTTP_SERVER_V4 + "updateFcm", object_data.toString());

            // A null answer and a parsed response with success false give the same snackbar.
            if (strResponse == null) {
                if (MainActivity.isVisible) MainActivity.showSnackBar("Gagal update fcm, Mohon hubungi admin");
            } else {
                Gson gson = new Gson();
                CoreResponseModel response = gson.fromJson(strResponse, CoreResponseModel.class);
                if (!response.isSuccess()) {
                    if (MainActivity.isVisible) MainActivity.showSnackBar("Gagal update fcm, Mohon hubungi admin");
                } else {
                    Log.d(TAG, "doUpdateFcm: Success update fcm");
                }
            }
        } catch (IOException e) {
            // An I/O failure is only printed; the user sees no snackbar in this case.
            e.printStackTrace();
        }
    }
}
