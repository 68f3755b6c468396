package NetCommunication;

import android.util.Log;

import java.util.Map;

import garteNix.ApiServiceClient;
import garteNix.ServerResponseReceivedInterface;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Requests to the company server (API-FP08.php on the host kept in the "signature" setting). The
 * replies go back to the listener with the key the caller gave, so one listener can tell its
 * requests apart.
 */
public class NetRequests {

    private final ServerResponseReceivedInterface listener;
    private final String ip;

    public NetRequests(ServerResponseReceivedInterface listener, String ip) {
        this.listener = listener;
        this.ip = ip;
    }

    /**
     * A Retrofit for this base URL (it must end in "/"). Built on each call, so a changed address
     * is used at once.
     */
    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * POSTs params as a JSON body to API-FP08.php on this host, with act = params' "act". The url
     * is only logged: the host comes from the constructor. The reply body reaches
     * onServerObjectResponseReceived; a failure or an HTTP error reaches onServerError.
     */
    public void postJSONObjectInBody(String url, Map<String, String> params, final String key) {
        Log.e("NetRequests", key + " " + url);
        ApiServiceClient apiService;
        try {
            apiService = getClient("https://" + ip + "/").create(ApiServiceClient.class);
        } catch (IllegalArgumentException e) {
            // No usable host in the "signature" setting: answered as a failed request.
            try {
                listener.onServerError(String.valueOf(e.getMessage()), key);
            } catch (Exception ex) {
                Log.e("NetRequests", key + " " + ex.getMessage());
            }
            return;
        }
        apiService.postJsonObjectInBody(params, params.get("act")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onServerObjectResponseReceived(response.body().string(), key);
                    } else {
                        listener.onServerError("HTTP " + response.code(), key);
                    }
                } catch (Exception e) {
                    Log.e("NetRequests", key + " " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                try {
                    listener.onServerError(String.valueOf(t.getMessage()), key);
                } catch (Exception e) {
                    Log.e("NetRequests", key + " " + e.getMessage());
                }
            }
        });
    }
}
