/*
 * Carries one clocking history record for JSON binding. Each field is annotated with the key Gson
 * reads and writes, and the class adds only a no-argument constructor, a full constructor, and
 * getters and setters.
 */
package entity;

import com.google.gson.annotations.SerializedName;

public class ClockingHistory {
    /**
     * Each key string equals its field name. Renaming a Java field leaves the JSON key unchanged
     * only as long as the annotation string is kept as it is.
     */
    @SerializedName("clockingIDHistory")
    private int clockingIDHistory;
    @SerializedName("employeeIDHistory")
    private String employeeIDHistory;
    @SerializedName("clockingDateHistory")
    private String clockingDateHistory;
    @SerializedName("clockingStatusHistory")
    private String clockingStatusHistory;
    @SerializedName("observationHistory")
    private String observationHistory;
    @SerializedName("deviseIDHistory")
    private String deviseIDHistory;
    @SerializedName("longitudeHistory")
    private String longitudeHistory;
    @SerializedName("latitudeHistory")
    private String latitudeHistory;
    /**
     * Gson matches keys case-sensitively, so this key must stay DateEHistory with a capital D to
     * bind. A payload that sends dateEHistory leaves the field null.
     */
    @SerializedName("DateEHistory")
    private String DateEHistory;

    /**
     * Gson uses this no-argument constructor when building instances from JSON, then fills the
     * fields directly by reflection. Setters do not run during parsing.
     */
    public ClockingHistory() {
    }

    /**
     * Takes all nine values in field-declaration order. Most are Strings, so swapped arguments
     * compile without error.
     */
    public ClockingHistory(int clockingIDHistory, String employeeIDHistory, String clockingDateHistory, String clockingStatusHistory, String observationHistory, String deviseIDHistory, String longitudeHistory, String latitudeHistory, String dateEHistory) {
        this.clockingIDHistory = clockingIDHistory;
        this.employeeIDHistory = employeeIDHistory;
        this.clockingDateHistory = clockingDateHistory;
        this.clockingStatusHistory = clockingStatusHistory;
        this.observationHistory = observationHistory;
        this.deviseIDHistory = deviseIDHistory;
        this.longitudeHistory = longitudeHistory;
        this.latitudeHistory = latitudeHistory;
        DateEHistory = dateEHistory;
    }

    /**
     * Returns 0 when the JSON had no clockingIDHistory key, since an int field cannot be null.
     */
    public int getClockingIDHistory() {
        return clockingIDHistory;
    }

    public void setClockingIDHistory(int clockingIDHistory) {
        this.clockingIDHistory = clockingIDHistory;
    }

    public String getEmployeeIDHistory() {
        return employeeIDHistory;
    }

    public void setEmployeeIDHistory(String employeeIDHistory) {
        this.employeeIDHistory = employeeIDHistory;
    }

    public String getClockingDateHistory() {
        return clockingDateHistory;
    }

    public void setClockingDateHistory(String clockingDateHistory) {
        this.clockingDateHistory = clockingDateHistory;
    }

    public String getClockingStatusHistory() {
        return clockingStatusHistory;
    }

    public void setClockingStatusHistory(String clockingStatusHistory) {
        this.clockingStatusHistory = clockingStatusHistory;
    }

    public String getObservationHistory() {
        return observationHistory;
    }

    public void setObservationHistory(String observationHistory) {
        this.observationHistory = observationHistory;
    }

    public String getDeviseIDHistory() {
        return deviseIDHistory;
    }

    public void setDeviseIDHistory(String deviseIDHistory) {
        this.deviseIDHistory = deviseIDHistory;
    }

    public String getLongitudeHistory() {
        return longitudeHistory;
    }

    public void setLongitudeHistory(String longitudeHistory) {
        this.longitudeHistory = longitudeHistory;
    }

    public String getLatitudeHistory() {
        return latitudeHistory;
    }

    public void setLatitudeHistory(String latitudeHistory) {
        this.latitudeHistory = latitudeHistory;
    }

    public String getDateEHistory() {
        return DateEHistory;
    }

    public void setDateEHistory(String dateEHistory) {
        DateEHistory = dateEHistory;
    }
}
