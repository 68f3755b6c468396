/*
 * Holds one clocking record as plain mutable fields with getters and setters and no logic. Dates,
 * coordinates and the IDs other than clockingID are Strings, so their format is whatever the
 * caller stores.
 */
package entity;

public class Clocking {

    private int clockingID;
    private String employeeID;
    private String clockingDate;
    private String clockingStatus;
    private String deviseID;
    private String longitude;
    private String latitude;
    private String fingerPrint;
    /**
     * Capitalized unlike the other fields. Its setter assigns it without this, because the
     * parameter name dateE differs in case, so the two names resolve separately.
     */
    private String DateE;
    private String observation;


    /**
     * Leaves every String field null and clockingID at 0 until setters run.
     */
    public Clocking(){}

    /**
     * Sets eight fields. fingerPrint and observation are not parameters and stay null until their
     * setters are called.
     */
    public Clocking(int clockingID, String employeeID, String clockingDate, String clockingStatus, String deviseID, String longitude, String latitude, String dateE) {
        this.clockingID = clockingID;
        this.employeeID = employeeID;
        this.clockingDate = clockingDate;
        this.clockingStatus = clockingStatus;
        this.deviseID = deviseID;
        this.longitude = longitude;
        this.latitude = latitude;
        this.DateE = dateE;
    }

    public int getClockingID() {
        return clockingID;
    }

    public void setClockingID(int clockingID) {
        this.clockingID = clockingID;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getClockingDate() {
        return clockingDate;
    }

    public void setClockingDate(String clockingDate) {
        this.clockingDate = clockingDate;
    }

    public String getClockingStatus() {
        return clockingStatus;
    }

    public void setClockingStatus(String clockingStatus) {
        this.clockingStatus = clockingStatus;
    }

    public String getDeviseID() {
        return deviseID;
    }

    public void setDeviseID(String deviseID) {
        this.deviseID = deviseID;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getDateE() {
        return DateE;
    }

    public void setDateE(String dateE) {
        DateE = dateE;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    /**
     * Stored as given, with no check on content or encoding.
     */
    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }
}
