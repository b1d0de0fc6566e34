package id.oxx.taxiesdriver.request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
     * Posts a JSON body. An IOException out of the callback's onResponse, as when the connection
     * drops while the body is read, goes to its onFailure like any other failed request.
     */
    public static void post(String url, String json, final Callback callback) throws IOException {
        client.newCall(jsonPost(url, json)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callback.onResponse(call, response);
                } catch (IOException e) {
                    callback.onFailure(call, e);
                }
            }
        });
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
