/*
 * Declares the HTTP calls a Retrofit client makes to one PHP script, whose act query parameter
 * chooses the server-side operation. The generic methods return the raw ResponseBody for the
 * caller to parse, while the batch and lookup calls map the response into ServerResponse,
 * FingerprintResponse or SyncResponse. Form-encoded batch uploads send a JSON string built by the
 * caller in the data_list field.
 */
package garteNix;

import entity.EmployeeFingerPrint;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiServiceClient {

    /**
     * getJsonArray and getJsonObject send identical requests; only the caller's parsing of the
     * body differs, and the same holds for the two POST variants below.
     */
    @GET("API-FP08.php")
    Call<ResponseBody> getJsonArray(@QueryMap Map<String, String> params);

    @GET("API-FP08.php")
    Call<ResponseBody> getJsonObject(@QueryMap Map<String, String> params);

    @POST("API-FP08.php")
    Call<ResponseBody> postJsonArray(@QueryMap Map<String, String> params);

    @POST("API-FP08.php")
    Call<ResponseBody> postJsonObject(@QueryMap Map<String, String> params);

    /**
     * The map is serialized into the request body by the configured converter, while act travels
     * in the query string.
     */
    @POST("API-FP08.php")
    Call<ResponseBody> postJsonObjectInBody(@Body Map<String, String> params, @Query("act") String act);

    @FormUrlEncoded
    @POST("API-FP08.php")
    Call<ServerResponse> sendClockingBatch(
            @Query("act") String act,
            @Field("data_list") String jsonList
    );

    /**
     * Here act is fixed in the relative URL instead of being a parameter; Retrofit accepts a query
     * string inside the path.
     */
    @FormUrlEncoded
    @POST("API-FP08.php?act=saveHistory_batch")
    Call<ServerResponse> sendHistoryBatch(
            @Field("data_list") String jsonList
    );

    // Empreintes d'un employé par matricule
    @GET("API-FP08.php?act=get_by_matricule")
    Call<FingerprintResponse> getByMatricule(@Query("employeeID") String matricule);

    // Empreintes rattachées à un appareil
    @GET("API-FP08.php?act=get_by_device")
    Call<FingerprintResponse> getByDevice(@Query("deviceName") String deviceName);


    // Endpoint pour uploader les données biométriques
    @POST("API-FP08.php")
    Call<SyncResponse> uploadFingerprintsBatch(@Query("act") String act, @Body List<EmployeeFingerPrint> fingerprintList);



    // Endpoint pour charger l'historique des pointages
    @FormUrlEncoded
    @POST("API-FP08.php")
    Call<SyncResponse> uploadClockingBatch(
            @Query("act") String act,
            @Field("data_list") String jsonList
    );

    // Endpoint pour sauvegarder la position GPS
    @FormUrlEncoded
    @POST("API-FP08.php")
    Call<SyncResponse> uploadGpsBatch(
            @Query("act") String act,
            @Field("data_list") String jsonList
    );
}
