package entity;

/**
 * One device (tablet) known to the local base: the local _id, its name, a description and its id
 * on the server.
 */
public class Device {

    private long id;
    private String name;
    private String description;
    private String idOnServer;

    public Device(long id, String name, String description, String idOnServer) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.idOnServer = idOnServer;
    }

    public String getName() {
        return name;
    }
}
