/*
 * Holds one employee fingerprint record bound to JSON by Gson key annotations. It adds a helper
 * that turns the Base64 fingerPrint text back into raw bytes.
 */
package entity;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public class EmployeeFingerPrint {

    @SerializedName("fingerPrintID")
    private int fingerPrintID;
    @SerializedName("employeeID")
    private String employeeID;
    @SerializedName("fingerPrint")
    private String fingerPrint;
    @SerializedName("imgFingerPrint")
    private String imgFingerPrint;
    @SerializedName("imgFingerData")
    private String imgFingerData;
    @SerializedName("observation")
    private String observation;
    /**
     * This key is snake_case while the others are camelCase. Gson matches the exact string, so the
     * JSON must use enrolled_on.
     */
    @SerializedName("enrolled_on")
    private String enrolled_on;
    @SerializedName("description")
    private String description;
    @SerializedName("dateE")
    private String dateE;
    @SerializedName("dateM")
    private String dateM;

    public EmployeeFingerPrint() {
    }

    /**
     * Sets eight fields. dateE and dateM are not parameters and stay null until set, either by
     * their setters or by Gson reflection.
     */
    public EmployeeFingerPrint(int fingerPrintID, String employeeID, String fingerPrint, String imgFingerPrint, String imgFingerData, String observation, String enrolled_on, String description) {
        this.fingerPrintID = fingerPrintID;
        this.employeeID = employeeID;
        this.fingerPrint = fingerPrint;
        this.imgFingerPrint = imgFingerPrint;
        this.imgFingerData = imgFingerData;
        this.observation = observation;
        this.enrolled_on = enrolled_on;
        this.description = description;
    }

    /**
     * Returns null in three cases: fingerPrint is null, empty, or not valid Base64. Callers cannot
     * tell these apart and must null-check the result. Each call decodes into a new array.
     */
    public byte[] getFingerPrintAsBytes() {
        if (fingerPrint != null && !fingerPrint.isEmpty()) { // Evita valores nulos o vacíos
            try {
                // Base64 maps every 4 characters to 3 bytes, so a 4-character input such as "QUJD"
                // yields a 3-byte array. Malformed input throws IllegalArgumentException, which
                // the catch turns into null.
                return Base64.decode(fingerPrint, Base64.DEFAULT);
            } catch (Exception e) {
                // El string no es base64 válido
                return null;
            }
        }
        return null; // Retorna null si fingerPrint es null o está vacío
    }

    public int getFingerPrintID() {
        return fingerPrintID;
    }

    public void setFingerPrintID(int fingerPrintID) {
        this.fingerPrintID = fingerPrintID;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    /**
     * Stores the text unchecked. Invalid Base64 only shows up later, when getFingerPrintAsBytes
     * returns null.
     */
    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImgFingerPrint() {
        return imgFingerPrint;
    }

    public void setImgFingerPrint(String imgFingerPrint) {
        this.imgFingerPrint = imgFingerPrint;
    }

    public String getEnrolled_on() {
        return enrolled_on;
    }

    public void setEnrolled_on(String enrolled_on) {
        this.enrolled_on = enrolled_on;
    }

    public String getImgFingerData() {
        return imgFingerData;
    }

    public void setImgFingerData(String imgFingerData) {
        this.imgFingerData = imgFingerData;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getDateE() {
        return dateE;
    }

    public void setDateE(String dateE) {
        this.dateE = dateE;
    }

    public String getDateM() {
        return dateM;
    }

    public void setDateM(String dateM) {
        this.dateM = dateM;
    }
}
