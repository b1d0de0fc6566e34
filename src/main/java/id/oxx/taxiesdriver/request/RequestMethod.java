package id.oxx.taxiesdriver.request;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous calls to the app's servers. OkHttp runs each callback on its own thread.
 */
public class RequestMethod {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The one client of the app, for the directions service too.
     */
    public static final OkHttpClient client = new OkHttpClient();

    static Request jsonPost(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
    }

    /**
     * Posts a JSON body.
     */
    public static void post(String url, String json, Callback callback) throws IOException {
        client.newCall(jsonPost(url, json)).enqueue(callback);
    }

    /**
     * Posts a JSON body to the order endpoints, the same way as post.
     */
    public static void postV2(String url, String json, Callback callback) throws IOException {
        post(url, json, callback);
    }

    public static void get(String url, Callback callback) throws IOException {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
