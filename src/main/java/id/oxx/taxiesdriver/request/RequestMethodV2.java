package id.oxx.taxiesdriver.request;

import java.io.IOException;

import okhttp3.Response;

/**
 * Synchronous calls: the caller's thread waits for the answer.
 */
public class RequestMethodV2 {

    /**
     * Posts the push id and returns the reply's body, or null when the server answers with an
     * HTTP error.
     */
    public static String updateFcm(String url, String json) throws IOException {
        try (Response response = RequestMethod.client.newCall(RequestMethod.jsonPost(url, json)).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
