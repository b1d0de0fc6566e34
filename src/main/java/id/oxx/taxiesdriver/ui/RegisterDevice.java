/*
 * Registers this device to a taxi id with a PIN and, on success, stores that taxi id as the device
 * id used by the rest of the app. onCreate prefers a fresh Firebase token over the push id saved
 * in the "GCM" preferences and saves it there. registerDevices reads the id back, checks that both
 * fields are filled, and posts taxi id, push id and PIN to the V2 add_reg_id endpoint. The reply's
 * message selects the outcome: MainActivity, a PIN error, a cleared form, or "ID not found".
 */
package id.oxx.taxiesdriver.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import id.oxx.taxiesdriver.R;
import id.oxx.taxiesdriver.json_encoder.JsonEncode;
import id.oxx.taxiesdriver.model.ShortResponse;
import id.oxx.taxiesdriver.request.RequestMethod;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RegisterDevice extends AppCompatActivity implements View.OnClickListener {
    /**
     * idTaksi is read again inside the response runnable to decide what is saved as "id_device",
     * so it must still hold the value that was submitted.
     */
    private String TAG = "RegisterDevice", idGcm, strResponse, idTaksi, pin;
    private EditText etIdTaxi, etPin;
    private SharedPreferences sp;
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_device);

        etIdTaxi = findViewById(R.id.etIdDevice);
        etPin = findViewById(R.id.etPin);
        Button btnProses = findViewById(R.id.btnRegister);

        sp = getSharedPreferences("GCM", MODE_PRIVATE);
        // The stored push id is only the default; a non-null Firebase token replaces it both here
        // and in the preferences.
        idGcm = sp.getString("id", "");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onCreate: token= " + refreshedToken);
        if (refreshedToken != null) {
            idGcm = refreshedToken;
            sp.edit().putString("id", refreshedToken).apply();
        }

        // The dialog cannot be cancelled, which blocks a second tap while a request is in flight.
        // Every result path dismisses it.
        progress = new ProgressDialog(this);
        progress.setMessage("loading");
        progress.setCancelable(false);

        btnProses.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegister:
                registerDevices();
                break;
        }
    }

    private void registerDevices() {
        idTaksi = etIdTaxi.getText().toString();
        pin = etPin.getText().toString();
        // Re-read from preferences at tap time, so the id saved in onCreate, or by another screen
        // since then, is the one sent.
        idGcm = sp.getString("id", "");
        // Only an empty field is rejected; a single space has length 1 and is sent as is. The taxi
        // id is checked first, so at most one field shows an error per tap.
        if (idTaksi.length() < 1) {
            etIdTaxi.setError(getString(R.string.message_cannot_empty));
            return;
        } else if (pin.length() < 1) {
            etPin.setError(getString(R.string.message_cannot_empty));
            return;
        } else {
            progress.show();
        }

        String json = JsonEncode.jsonRegisterDeviceWithPin(idTaksi, idGcm, pin);
        Log.d(TAG, "json register for " + idTaksi);

        try {
            RequestMethod.post(MainActivity.HTTP_SERVER_V2 + "add_reg_id", json, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            Toast.makeText(getApplicationContext(), "Failed connect to server!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the callback thread and kept in strResponse for the
                    // runnable posted to the UI thread.
                    strResponse = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            if (response.isSuccessful()) {
                                Log.d(TAG, "response:" + strResponse);
                                Gson gson = new Gson();
                                ShortResponse model = gson.fromJson(strResponse, ShortResponse.class);
                                // The message strings are matched exactly. Any message other than
                                // the three listed, including a different spelling, falls to the
                                // default and is shown as "ID not found".
                                if(model.isSuccess()){
                                    switch (model.getMessage()) {
                                        case "success":
                                            // "id_device" is written only on this path;
                                            // SplashScreen uses it to skip registration and
                                            // Informasi uses it for every lookup. commit writes
                                            // synchronously before MainActivity starts.
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("id_device", idTaksi);
                                            editor.commit();
                                            // This activity is not finished, so pressing back from
                                            // MainActivity returns to the form.
                                            startActivity(new Intent(RegisterDevice.this, MainActivity.class));
                                            break;
                                        case "Invalid pin!":
                                            etPin.setError("Invalid Pin");
                                            Toast.makeText(getApplicationContext(), "Invalid Pin", Toast.LENGTH_SHORT).show();
                                            break;
                                        // An already activated taxi clears both fields instead of
                                        // marking one as wrong.
                                        case "Taxi has been activated!":
                                            etPin.setText("");
                                            etIdTaxi.setText("");
                                            Toast.makeText(getApplicationContext(), "Register not allowed!", Toast.LENGTH_SHORT).show();
                                            break;
                                        default:
                                            etIdTaxi.setError("ID not found");
                                            Toast.makeText(getApplicationContext(), "ID not found!", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }else{
                                    // A false success flag marks both fields with an empty error
                                    // and shows a generic failure toast; the message is not
                                    // checked.
                                    etIdTaxi.setError("");
                                    etPin.setError("");
                                    Toast.makeText(getApplicationContext(), "Failed Registering Device!", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // A non-2xx status is reported without marking either field.
                                Toast.makeText(getApplicationContext(), "Error Registering Device!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
        } catch (IOException e) {
            // Reached only when the post call throws before the callback is set up, so the dialog
            // has to be dismissed here as well.
            progress.dismiss();
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed Sending Request!", Toast.LENGTH_SHORT).show();
        }

        //jika registrasi berhasil, redirect to MainActivity
        //jika gagal, tampilkan message, bahwa kode tidak ketemu atau ID telah digunakan
    }
}
