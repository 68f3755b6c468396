/*
 * Wraps a reply of the form data.content, a list of fingerprint entities; either getter returns
 * null when its key is absent.
 */
package garteNix;

import entity.EmployeeFingerPrint;

import java.util.List;

    public class FingerprintResponse {
        private DataContainer data;

        public DataContainer getData() { return data; }

        public static class DataContainer {
            private List<EmployeeFingerPrint> content;
            public List<EmployeeFingerPrint> getContent() { return content; }
        }
    }
