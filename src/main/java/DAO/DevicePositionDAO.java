/*
 * Records device positions (name, insert time, longitude, latitude) in a SQLite table and lets
 * callers read, page, count and delete them. Rows are read back by cursor position in CREATE_TABLE
 * order: _id, name, date, longitude, latitude. getDevicePositionNotSync and getCountNotSync cover
 * the whole table without any filter. deleteSyncedPositions removes a batch of ids in one
 * transaction, and deleteDevicePosition removes a single row.
 */
package DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import entity.DevicePosition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DevicePositionDAO extends SchemaRelationnel
{
    public static final String TABLE_NAME = "DevicePosition";
    public static final String ID = "_id";
    public static final String DEVICENAME = "DEVICENAME";
    public static final String DEVICEPOSITION_LONGITUDE= "DEVICEPOSITION_LOGITUDE";
    public static final String DEVICEPOSITION_LATITUDE= "DEVICEPOSITION_LATITUDE";
    public static final String DEVICEPOSITION_DATE= "DEVICEPOSITION_DATE";



    /**
     * The date is declared before the coordinates, so it is index 2 and longitude and latitude are
     * 3 and 4 in every positional read.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            +  " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICENAME + " TEXT ,"
            + DEVICEPOSITION_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + DEVICEPOSITION_LONGITUDE + " REAL, "
            + DEVICEPOSITION_LATITUDE + " REAL);" ;
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;


    public DevicePositionDAO(Context context)
    {
        super(context);
    }

    /**
     * The datet argument is not used; the stored date is the device's current time, formatted in
     * the default time zone as yyyy-MM-dd HH:mm:ss. Longitude and latitude arrive as strings; the
     * REAL column affinity stores numeric-looking text as a number. Returns the new _id or -1.
     */
    public Long AddDevicePosition(String devName, String Log, String Lat, String datet)
    {
      ContentValues cv = new ContentValues();
      cv.put(DEVICENAME, devName);
      cv.put(DEVICEPOSITION_LONGITUDE, Log);
      cv.put(DEVICEPOSITION_LATITUDE, Lat);
      cv.put(DEVICEPOSITION_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

      return getWritableDatabase().insert(TABLE_NAME, null, cv);
    }
    
    /**
     * Reads every row in CREATE_TABLE order and passes the five values to the DevicePosition
     * constructor by position.
     */
    public List<DevicePosition> getAllDevicePosition()
        {
          Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME +";", null);
          List<DevicePosition> listDevicePosition = new ArrayList<>();
          DevicePosition devicePosition;

          while (cursor.moveToNext())
          {
            devicePosition = new DevicePosition(cursor.getLong(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
              cursor.getString(4));
            listDevicePosition.add(devicePosition);
          }
          cursor.close();
          Log.e("listdeVicepos"," "+listDevicePosition.size());
          return listDevicePosition;
        }

    public int deleteDevicePosition(long id) {
    // 1. On récupère la base en mode écriture (puisqu'on veut supprimer)
        SQLiteDatabase db = this.getWritableDatabase();
    
    // 2. On exécute la suppression
    // On supprime la ligne où la colonne "_id" est égale à l'id passé en paramètre
        int rowsDeleted = db.delete(TABLE_NAME, ID + " = ?", new String[]{String.valueOf(id)});
    
    // 3. On retourne le nombre de lignes supprimées
        return rowsDeleted; 
        // Si cela retourne 1, tout s'est bien passé.
        // Si cela retourne 0, l'ID n'a pas été trouvé.
    }

    /**
     * No ORDER BY is given, so the contents of a page depend on SQLite's scan order. With limit
     * 100 and offset 0, at most 100 rows are returned; an empty table gives an empty list.
     */
    public List<DevicePosition> getDevicePositionNotSync(int limit, int offset) {
    List<DevicePosition> list = new ArrayList<>();
    
    String query = "SELECT * FROM " + TABLE_NAME + " LIMIT ? OFFSET ?";
    Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(limit), String.valueOf(offset)});

    if (cursor != null && cursor.moveToFirst()) {
        do {
            // Constructeur à 5 arguments de l'entité
            DevicePosition dp = new DevicePosition(
                cursor.getLong(0),      // _id
                cursor.getString(1),    // DEVICENAME
                cursor.getString(2),    // DEVICEPOSITION_DATE
                cursor.getString(3),    // LONGITUDE
                cursor.getString(4)     // LATITUDE
            );
            list.add(dp);
        } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();
    return list;
    }

    /**
     * Null or empty input returns immediately. Every delete runs inside one transaction, so a
     * thrown error rolls back the whole batch and is only logged. Unknown ids delete nothing.
     */
    public void deleteSyncedPositions(java.util.List<String> ids) {
    if (ids == null || ids.isEmpty()) return;

    SQLiteDatabase db = this.getWritableDatabase();
    db.beginTransaction();
    try {
        for (String id : ids) {
            db.delete(TABLE_NAME, "_id = ?", new String[]{id});
        }
        db.setTransactionSuccessful();
    } catch (Exception e) {
        Log.e("DB_GPS_ERROR", "Erreur suppression batch GPS : " + e.getMessage());
    } finally {
        db.endTransaction();
    }
    }

    /**
     * Returns the total row count of the table, 0 when empty, with no sync condition applied.
     */
    public int getCountNotSync() {
    int count = 0;
    // On sélectionne le nombre total de lignes dans la table des positions
    String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
    
    Cursor cursor = getReadableDatabase().rawQuery(countQuery, null);
    
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
    }
    return count;
    }
}
