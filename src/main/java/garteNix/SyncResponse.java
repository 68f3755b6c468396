/*
 * Same JSON shape as ServerResponse, but @SerializedName maps the key synced_ids onto the
 * camelCase field syncedIds, so renaming the Java fields keeps parsing intact.
 */
package garteNix;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncResponse {
    @SerializedName("data")
    private DataContent data;

    public DataContent getData() { return data; }

    public static class DataContent {
        @SerializedName("etat")
        private String etat;

        @SerializedName("synced_ids")
        private List<String> syncedIds;

        public String getEtat() { return etat; }
        public List<String> getSyncedIds() { return syncedIds; }
    }
}
