/*
 * Shows the signed-in driver's profile, device id and app version, and keeps the push id and
 * version flag up to date. onCreate reads the device id from the "GCM" preferences and starts push
 * registration. A successful registration stores the new id, fetches the profile from the V2
 * get_driver endpoint with both ids, and sends the id to updateFcm. A failed registration falls
 * back to the V1 get_driver endpoint with the device id alone. Separately, checkLatestVersionApp
 * compares the installed version code with the server's and stores the result as
 * "is_version_match" in the "version" preferences.
 */
package id.oxx.taxiesdriver.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.fcm.ListenerFCMService;
import id.oxx.taxiesdriver.gcm.GCMClientManager;
import id.oxx.taxiesdriver.json_encoder.JsonEncode;
import id.oxx.taxiesdriver.model.CoreResponseModel;
import id.oxx.taxiesdriver.model.DataDriver;
import id.oxx.taxiesdriver.request.RequestMethod;
import id.oxx.taxiesdriver.request.RequestMethodV2;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Informasi extends AppCompatActivity {
    private static boolean isShowing = false;
    private Toolbar toolbar;
    private TextView tvTaxiName, tvDriverName, tvPlat, tvNoLambung, tvCar, tvMobile,
            tvIdDevice,tvJumlahUserRate,tvVersi;
    /**
     * id_device is filled in onCreate before registerGcmID runs, so every lookup and update
     * started from the registration callbacks sees it. strResponse is shared by both profile
     * lookups: each writes it on the network callback and reads it back inside the runnable it
     * posts.
     */
    private String id_device, strResponse;
    private RatingBar rateDriver;
    private static String TAG = "Informasi Activity";
    private CircleImageView picDriver;
    private SharedPreferences sp, sharedPrefVersion;
    private SharedPreferences.Editor editSpVersion;
    /**
     * Static, so the installed version code survives across instances; it is set in onCreate and
     * again in checkLatestVersionApp before the server comparison reads it.
     */
    private static int versiAppInt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informasi);
        toolbar = findViewById(R.id.toolbar);
        // The back arrow only finishes this activity; the null check lets the screen work with a
        // layout that has no toolbar.
        if (toolbar != null) {
            toolbar.setTitle("Informasi");
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onCreate: token=" + refreshedToken);

        tvIdDevice = findViewById(R.id.tvIdDevice);
        tvJumlahUserRate = findViewById(R.id.tvTotalRate);
        tvTaxiName = findViewById(R.id.tvNamaTaxi);
        tvDriverName = findViewById(R.id.tvNamaDriver);
        tvPlat = findViewById(R.id.tvPlatNomor);
        tvNoLambung = findViewById(R.id.tvNomorLambung);
        tvCar = findViewById(R.id.tvJenisMobil);
        tvMobile = findViewById(R.id.tvNomorHp);
        tvVersi = findViewById(R.id.tvVersi);

        picDriver = findViewById(R.id.profile_driver);
        rateDriver = findViewById(R.id.ratingDriver);

        // The "GCM" file is shared with RegisterDevice and SplashScreen; "id_device" is written
        // there only after a successful device registration, and the default here is an empty
        // string.
        sp = getSharedPreferences("GCM", MODE_PRIVATE);
        id_device = sp.getString("id_device", "");
        tvIdDevice.setText(id_device);

        sharedPrefVersion = getSharedPreferences("version", MODE_PRIVATE);
        // One editor is created here and reused by the version-check callback for every write of
        // "is_version_match".
        editSpVersion = sharedPrefVersion.edit();
        try {
            PackageInfo packageInfo = this.getPackageManager().
                    getPackageInfo(this.getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null" instead of failing.
            String versi = String.valueOf(packageInfo.versionName);
            versiAppInt = packageInfo.versionCode;
            Log.d(TAG, "taxies v = " + versi);
            tvVersi.setText(String.format("Taxies Driver %s", versi));
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // registerGcmID starts the chain that fills the profile views; the version check only
        // writes preferences and versiAppInt, so it does not touch the views.
        registerGcmID();
        checkLatestVersionApp(this);

        // Clears a static flag held by ListenerFCMService each time this screen is created.
        ListenerFCMService.isBusOrderComingPosted = false;

    }

    /**
     * The snackbar stays until dismissed and is anchored to the rating bar. Its retry action
     * restarts the whole chain from push registration, not only the failed request, so a failed V1
     * fallback is retried through registration as well.
     */
    private void showSnackbar(String string){
        Snackbar.make(rateDriver,string,Snackbar.LENGTH_INDEFINITE)
                .setAction("Coba Lagi", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        registerGcmID();
                    }
                })
                .show();
    }

    /**
     * V2 profile lookup: the body built by jsonRegisterDevice carries both the device id and the
     * push id, and the answer fills the same views as the V1 lookup plus the rating count.
     */
    private void getDataDriver(String id_devices, String reg_id_gcm) {
        String json = JsonEncode.jsonRegisterDevice(id_devices, reg_id_gcm);
        Log.d(TAG, "getDataDriver: json " + json);

        try {
            RequestMethod.post(MainActivity.HTTP_SERVER_V2 + "get_driver", json, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSnackbar("Gagal Terhubung ke server!");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the callback thread, before the work moves to the
                    // UI thread, and is kept in the shared strResponse field for the runnable.
                    strResponse = response.body().string();
                    Log.d(TAG, "onResponse: " + strResponse);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-2xx status and a 2xx body whose success flag is false both end
                            // in responseGagal, which clears the views.
                            if(response.isSuccessful()) {
                                Gson gson = new Gson();
                                DataDriver model = gson.fromJson(strResponse, DataDriver.class);

                                if(model.isSuccess()) {
                                    tvTaxiName.setText(model.getName_taxi());
                                    tvDriverName.setText(model.getName());
                                    tvPlat.setText(model.getNo_kendaraan());
                                    tvNoLambung.setText(model.getNo_lambung());
                                    tvCar.setText(model.getJenis_mobil());
                                    tvMobile.setText(model.getNo_hp());

                                    // Only the V2 answer fills the rating count; the V1 lookup
                                    // leaves this view as it was.
                                    tvJumlahUserRate.setText(String.valueOf(model.getTotal_rating()));

                                    double rate = model.getRating();

                                    // The one-decimal text is used only for the log. The bar gets
                                    // the unrounded value cast to float; for example 3.96 logs as
                                    // "4.0" while the bar is set to 3.96.
                                    DecimalFormat format = new DecimalFormat("0.0");
                                    String ratingText = format.format(rate);
                                    Log.d(TAG, "run: rating " + ratingText);

                                    rateDriver.setRating((float) rate);

                                    // The picture is made visible again here because responseGagal
                                    // hides it after a failed lookup.
                                    picDriver.setVisibility(View.VISIBLE);
                                    Glide.with(getApplicationContext()).load("https://assets.driverapp.example/admin/"+model.getPicture()).into(picDriver);
                                }else{
                                    responseGagal();
                                }
                            }else{
                                responseGagal();
                                Log.d(TAG, "run: unSuccess response");
                            }
                        }
                    });
                }

                // Resets the profile views to empty, the rating to 0 and hides the picture, and
                // shows the retry snackbar. The rating count keeps its last value.
                private void responseGagal(){
                    showSnackbar("Error, Response server gagal!");
                    tvTaxiName.setText("");
                    tvDriverName.setText("");
                    tvPlat.setText("");
                    tvNoLambung.setText("");
                    tvCar.setText("");
                    tvMobile.setText("");
                    rateDriver.setRating(0);
                    picDriver.setVisibility(View.INVISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar("Gagal terhubung server!");

        }
    }

    /**
     * Asks GCMClientManager for a push id with the shared project number. Success stores the id
     * and starts the V2 lookup and the FCM update. Failure runs the V1 lookup on the UI thread, so
     * the profile can still load without a push id.
     */
    private void registerGcmID() {
        GCMClientManager pushClientManager = new GCMClientManager(this, SplashScreen.PROJECT_NUMBER);
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {


                Log.d(TAG, "onSuccess: gcm id =" + registrationId);

                // This local sp refers to the same "GCM" file as the field; commit writes
                // synchronously before the lookups below start.
                SharedPreferences sp = getSharedPreferences("GCM", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("id", registrationId);
                editor.commit();

                // The id is saved under "id" before this check, so even a null or short id
                // overwrites the stored one. Only an id longer than 5 characters goes on to the V2
                // lookup, and is posted to updateFcm from this registration thread.
                if(registrationId != null && registrationId.length() > 5) {
                    getDataDriver(id_device, registrationId);
                    doUpdateFcm(id_device, registrationId);
                }else{
                    // Unlike showSnackbar, this message has no retry action and disappears after
                    // LENGTH_LONG.
                    Snackbar.make(tvJumlahUserRate,"Gagal registrasi GCM, hubungi admin"
                            ,Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String ex) {
                Log.d(TAG, "onFailure: " + ex);
                // The handler's own failure handling runs before the fallback lookup is queued.
                super.onFailure(ex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: gagal registering gcm");
                        // The V1 fallback needs only the device id, so it still works when no push
                        // id could be obtained.
                        getDataDriverV1(id_device);
                    }
                });
            }
        });
    }

    /**
     * V1 profile lookup, used only after push registration fails. It follows the same
     * parse-and-fill steps as getDataDriver, but sends jsonGetDataDriver to the V1 server, leaves
     * the rating count untouched, and loads the picture relative to HTTP_SERVER_V1.
     */
    private void getDataDriverV1(String id_devices) {
        String json = JsonEncode.jsonGetDataDriver(id_devices);
        Log.d(TAG, "getDataDriver: json " + json);

        try {
            RequestMethod.post(MainActivity.HTTP_SERVER_V1 + "get_driver", json, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSnackbar("Gagal Terhubung ke server!");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    strResponse = response.body().string();
                    Log.d(TAG, "onResponse: " + strResponse);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(response.isSuccessful()) {
                                Gson gson = new Gson();
                                DataDriver model = gson.fromJson(strResponse, DataDriver.class);

                                if(model.isSuccess()) {
                                    tvTaxiName.setText(model.getName_taxi());
                                    tvDriverName.setText(model.getName());
                                    tvPlat.setText(model.getNo_kendaraan());
                                    tvNoLambung.setText(model.getNo_lambung());
                                    tvCar.setText(model.getJenis_mobil());
                                    tvMobile.setText(model.getNo_hp());

                                    double rate = model.getRating();


                                    DecimalFormat format = new DecimalFormat("0.0");
                                    String ratingText = format.format(rate);
                                    Log.d(TAG, "run: rating " + ratingText);

                                    rateDriver.setRating((float) rate);

                                    picDriver.setVisibility(View.VISIBLE);
                                    // The picture path from the response is appended directly to
                                    // the V1 server base.
                                    Glide.with(getApplicationContext()).load(MainActivity.HTTP_SERVER_V1+model.getPicture()).into(picDriver);
                                }else{
                                    responseGagal();
                                }
                            }else{
                                responseGagal();
                                Log.d(TAG, "run: unsuccess response");
                            }
                        }
                    });
                }

                // Same reset as the V2 lookup's responseGagal: the profile views are cleared, the
                // rating is set to 0 and the picture is hidden, and the rating count is left as it
                // was.
                private void responseGagal(){
                    showSnackbar("Error, Response server gagal!");
                    tvTaxiName.setText("");
                    tvDriverName.setText("");
                    tvPlat.setText("");
                    tvNoLambung.setText("");
                    tvCar.setText("");
                    tvMobile.setText("");
                    rateDriver.setRating(0);
                    picDriver.setVisibility(View.INVISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar("Gagal terhubung server!");
        }
    }

    /**
     * Rereads the installed version code, then fetches the server's version_code and stores
     * whether the install is current. For example, installed 12 against server "15" stores false,
     * while 12 against "12" or "11" stores true. A network failure or non-2xx status writes
     * nothing, so the previous value stays.
     */
    public void checkLatestVersionApp(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0);
            String versi = String.valueOf(packageInfo.versionName);
            versiAppInt = packageInfo.versionCode;
            Log.d(TAG, "taxies v = " + versi);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        try {
            RequestMethod.get(MainActivity.HTTP_SERVER_V1 + "driver_check_version", new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "onFailure: error", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // This local strResponse shadows the field, so the version check cannot
                    // overwrite a body a profile lookup is about to parse.
                    String strResponse = response.body().string();
                    Log.d(TAG, "onResponse: response=" + strResponse);
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        VersionModel model = gson.fromJson(strResponse, VersionModel.class);
                        // version_code arrives as a string and is parsed here. A missing or
                        // non-numeric value makes Integer.parseInt throw a NumberFormatException
                        // on this callback.
                        int latestVersion = Integer.parseInt(model.getVersion_code());

                        Log.d(TAG, "onResponse: versi= " + versiAppInt + " -compare- " + latestVersion);

                        if (versiAppInt<latestVersion) {
                             editSpVersion.putBoolean("is_version_match", false);
                            editSpVersion.commit();
                        } else {
                            Log.d(TAG, "onResponse: version is updated ");
                            editSpVersion.putBoolean("is_version_match", true);
                            editSpVersion.commit();
                        }

                    }
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gson target for the version response; the field name must match the JSON key version_code,
     * and it holds a string, not a number.
     */
    public class VersionModel {
        private String version_code;

        public String getVersion_code() {
            return version_code;
        }

        public void setVersion_code(String version_code) {
            this.version_code = version_code;
        }
    }


    /**
     * Sends the device id and push id as JSON to updateFcm through RequestMethodV2.updateFcm,
     * which returns the body as a string or null. A null result or a false success flag shows the
     * same toast. Success is only logged.
     */
    public void doUpdateFcm(String deviceId,String fcmId){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id_device",deviceId);
            jsonData.put("fcm_id",fcmId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String result = RequestMethodV2.updateFcm(MainActivity.HTTP_SERVER_V4+"updateFcm"
                    ,jsonData.toString());
            if(result == null){
                Toast.makeText(this, "Gagal update fcm, Mohon hubungi admin", Toast.LENGTH_LONG).show();
            }else{
                Gson gson = new Gson();
                // The body is parsed only after the null check, so respon is built from a non-null
                // string.
                CoreResponseModel respon = gson.fromJson(result,CoreResponseModel.class);
                if(!respon.isSuccess()){
                    Toast.makeText(this, "Gagal update fcm, Mohon hubungi admin", Toast.LENGTH_LONG).show();
                }else{
                    Log.d(TAG, "doUpdateFcm: Success update fcm");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
