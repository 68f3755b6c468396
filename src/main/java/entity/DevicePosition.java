/*
 * Plain data holder for a device's reported position, bound to JSON through Gson key annotations.
 * Its two constructors differ only in whether the ID is supplied.
 */
package entity;

import com.google.gson.annotations.SerializedName;

public class DevicePosition {

    /**
     * A boxed Long, so the ID can be null, which is what the four-argument constructor leaves it
     * as. Unboxing it without a null check throws NullPointerException.
     */
    @SerializedName("DevicePositionID")
    private Long DevicePositionID;

    @SerializedName("DevicePositionLongitude")
    private String DevicePositionLongitude;

    @SerializedName("DevicePositionLatitude")
    private String DevicePositionLatitude;

    @SerializedName("DevicePositionDate")
    private String DevicePositionDate;

    @SerializedName("DeviceName")
    private String DeviceName;

    public DevicePosition() {
    }

    /**
     * Parameter order is name, date, longitude, latitude, which is not the field order. All four
     * are Strings, so swapping longitude and latitude compiles and silently stores them reversed.
     */
    public DevicePosition(String deviceName, String devicePositionDate, String devicePositionLongitude, String devicePositionLatitude) {
        DevicePositionLongitude = devicePositionLongitude;
        DevicePositionLatitude = devicePositionLatitude;
        DevicePositionDate = devicePositionDate;
        DeviceName = deviceName;
    }

    /**
     * Same as the shorter constructor plus the ID, which may itself be passed as null.
     */
    public DevicePosition(Long id, String deviceName, String devicePositionDate, String devicePositionLongitude, String devicePositionLatitude) {
        DevicePositionID = id;
        DevicePositionLongitude = devicePositionLongitude;
        DevicePositionLatitude = devicePositionLatitude;
        DevicePositionDate = devicePositionDate;
        DeviceName = deviceName;
    }

    public Long getDevicePositionID() {
        return DevicePositionID;
    }

    public void setDevicePositionID(Long devicePositionID) {
        DevicePositionID = devicePositionID;
    }

    public String getDevicePositionLongitude() {
        return DevicePositionLongitude;
    }

    public void setDevicePositionLongitude(String devicePositionLongitude) {
        DevicePositionLongitude = devicePositionLongitude;
    }

    public String getDevicePositionLatitude() {
        return DevicePositionLatitude;
    }

    public void setDevicePositionLatitude(String devicePositionLatitude) {
        DevicePositionLatitude = devicePositionLatitude;
    }

    public String getDevicePositionDate() {
        return DevicePositionDate;
    }

    public void setDevicePositionDate(String devicePositionDate) {
        DevicePositionDate = devicePositionDate;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }
}
