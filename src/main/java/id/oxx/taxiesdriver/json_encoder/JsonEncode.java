/*
 * Builds the JSON request bodies the app posts. Each helper passes its fixed field names, paired
 * with its arguments, to json, and Gson writes the result as one flat object of strings.
 */
package id.oxx.taxiesdriver.json_encoder;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request bodies for the app's servers.
 */
public class JsonEncode {

    /**
     * A JSON object from names and values given in turn.
     */
    public static String json(String... namesAndValues) {
        // LinkedHashMap keeps the names in call order. A repeated name keeps its first place but
        // takes the later value. An odd number of arguments throws ArrayIndexOutOfBoundsException.
        Map<String, String> object = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new Gson().toJson(object);
    }

    public static String jsonRegisterDeviceWithPin(String idDevice, String regIdGcm, String pin) {
        return json("id_device", idDevice, "reg_id_gcm", regIdGcm, "pin", pin);
    }

    public static String jsonRegisterDevice(String idDevice, String regIdGcm) {
        return json("id_device", idDevice, "reg_id_gcm", regIdGcm);
    }

    public static String jsonGetDataDriver(String idDevice) {
        return json("id_device", idDevice);
    }
}
