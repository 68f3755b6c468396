/*
 * Parsed reply holding data.synced_ids and data.etat; fields use the JSON key names directly, so
 * Gson maps them without annotations.
 */
package garteNix;

import java.util.List;

public class ServerResponse {

    private DataContent data;

    public DataContent getData() {
        return data;
    }

    public static class DataContent {
        private List<String> synced_ids;
        private String etat;

        public List<String> getSyncedIds() {
            return synced_ids;
        }

        public String getEtat() {
            return etat;
        }
    }
}
