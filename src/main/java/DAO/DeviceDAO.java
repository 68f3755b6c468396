/*
 * Stores device records (name, description and an integer server id) in a SQLite table. AddDevice
 * inserts one row, getAllDevice reads every row through an explicit column list, and clearTable
 * empties the table and resets its _id counter so new inserts restart at 1.
 */
package DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import entity.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDAO extends SchemaRelationnel
{
    public static final String TABLE_NAME = "Device";
    public static final String ID = "_id";
    public static final String DEVICENAME = "DEVICENAME";
    public static final String DEVICEDESCRIPTION= "DEVICEDESCRIPTION";
    public static final String DEVICEIDONSERVER= "DEVICEIDONSERVER";


    /**
     * DEVICEIDONSERVER is an INTEGER column, but getAllDevice reads it with getString, which
     * returns the stored integer as decimal text.
     */
    public static final String CREATE_TABLE_DEVICE = "CREATE TABLE " + TABLE_NAME
            +  " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICENAME + " TEXT,"
            + DEVICEDESCRIPTION + " TEXT, "
            + DEVICEIDONSERVER + " INTEGER);" ;
    public static final String DROP_TABLE_DEVICE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public DeviceDAO(Context context)
    {
        super(context);
    }

    /**
     * Returns the new _id assigned by AUTOINCREMENT, or -1 when the insert fails.
     */
    public Long AddDevice(String devName, String devDescription, int devIdOnServer) {
    ContentValues cv = new ContentValues();
    
    // On utilise les constantes de la classe (DEVICENAME, DEVICEDESCRIPTION, etc.)
    cv.put(DEVICENAME, devName);
    cv.put(DEVICEDESCRIPTION, devDescription);
    cv.put(DEVICEIDONSERVER, devIdOnServer);

    // Insertion dans la table
    return getWritableDatabase().insert(TABLE_NAME, null, cv);
    }


    public List<Device> getAllDevice()
    {
    
        // On sélectionne les colonnes de la table
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id,DEVICENAME,DEVICEDESCRIPTION,DEVICEIDONSERVER FROM " + TABLE_NAME + ";", null);

        List<Device> listDevices = new ArrayList<>();
        Device device;

        while(cursor.moveToNext()){      
            device = new Device(cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3));
            listDevices.add(device);
        }
        
        // Each row becomes a Device built from its _id as a long plus three string columns; an
        // empty table yields an empty list.
        cursor.close();
        Log.e("listdeVicepos"," "+listDevices.size());
        return listDevices;
    }

    /**
     * Neither statement is wrapped in a transaction. "device" still matches the table because
     * SQLite table names are case-insensitive, and deleting the sqlite_sequence entry makes the
     * next insert get _id 1.
     */
    public void clearTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Ceci supprime toutes les lignes
        db.delete("device", null, null);
        // Cette astuce remet l'ID auto-incrémenté à 0
        db.execSQL("DELETE FROM sqlite_sequence WHERE name='" + TABLE_NAME + "'");
    }
}
