/*
 * Maps Clocking objects to and from a SQLite table of the same name. CREATE_TABLE and DROP_TABLE
 * hold the schema text, and the add, update, delete and list methods each open the database
 * through the inherited getter. They then build ContentValues or run a raw query, and return
 * SQLite's row id, affected-row count or a list. The column order in CREATE_TABLE matters, because
 * getAllClocking reads the cursor by position, not by column name.
 */
package DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import entity.Clocking;

import java.util.ArrayList;
import java.util.List;

public class ClockingDAO extends SchemaRelationnel
{
    public static final String TABLE_NAME = "Clocking";
    public static final String ID = "_id";
    public static final String CLOCKING_EMPLOYEE = "employeeID";
    public static final String CLOCKING_ID = "clockingID";
    public static final String CLOCKING_DATE = "clockingDate";
    public static final String DEVISE_ID = "deviseID";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String DATE_M = "dateM";
    public static final String CLOCKING_STATUS = "clockingStatus";


    /**
     * dateM is declared last, so it sits at cursor index 8. The clockingDate default applies only
     * when an insert omits the column entirely; AddClocking always puts the key, so a null date
     * from the entity is stored as NULL, not the current timestamp.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            +  " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CLOCKING_EMPLOYEE + " VARCHAR(255) , "
            + CLOCKING_ID + " INTEGER, "
            + CLOCKING_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + DEVISE_ID + " VARCHAR(255) , "
            + LONGITUDE + " REAL, "
            + LATITUDE + " REAL, "      
            + CLOCKING_STATUS + " TEXT, "
            + DATE_M + " DATETIME);" ;
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public ClockingDAO(Context context)
    {
        super(context);
    }

    /**
     * dateM is not set here, so inserted rows hold NULL there. Returns the new _id, or -1 when
     * SQLite rejects the insert.
     */
    public Long AddClocking(Clocking c)
    {
        ContentValues cv = new ContentValues();
        cv.put(CLOCKING_ID, c.getClockingID());
        cv.put(CLOCKING_EMPLOYEE, c.getEmployeeID());
        cv.put(CLOCKING_DATE, c.getClockingDate());
        cv.put(DEVISE_ID, c.getDeviseID());
        cv.put(LONGITUDE, c.getLongitude());
        cv.put(LATITUDE, c.getLatitude());
        cv.put(CLOCKING_STATUS, c.getClockingStatus());
        return getWritableDatabase().insert(TABLE_NAME, null, cv);
    }

    /**
     * Matches on the autoincrement primary key _id, so the returned count is 0 when no such row
     * exists and 1 otherwise.
     */
    public int DeleteClocking(int id)
    {
        return getReadableDatabase().delete(TABLE_NAME, ID + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Overwrites every column except _id and dateM. The target row is the one whose _id equals the
     * value from getClockingID(), and the return value is the number of rows changed, 0 when none
     * match.
     */
    public int UpdateClocking(Clocking c)
    {
        ContentValues cv = new ContentValues();
        cv.put(CLOCKING_ID, c.getClockingID());
        cv.put(CLOCKING_EMPLOYEE, c.getEmployeeID());
        cv.put(CLOCKING_DATE, c.getClockingDate());
        cv.put(DEVISE_ID, c.getDeviseID());
        cv.put(LONGITUDE, c.getLongitude());
        cv.put(LATITUDE, c.getLatitude());
        cv.put(CLOCKING_STATUS, c.getClockingStatus());
        return getWritableDatabase().update(TABLE_NAME, cv, ID + "=?", new String[] { String.valueOf(c.getClockingID()) });
    }

    public List<Clocking> getAllClocking()
    {
        // SELECT * returns columns in CREATE_TABLE order, which is what the positional reads below
        // rely on.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + ";", null);
        List<Clocking> listClocking = new ArrayList();
        Clocking clocking;

        while (cursor.moveToNext())
        {
            // Index 0 is _id, narrowed from long to int. The other indexes follow CREATE_TABLE order,
            // taken in the constructor's order; clockingID at index 2 is not read, dateM (8) fills dateE.
            clocking = new Clocking((int) cursor.getLong(0), cursor.getString(1), cursor.getString(3),
                    cursor.getString(7),cursor.getString(4), cursor.getString(5),cursor.getString(6),cursor.getString(8));

            listClocking.add(clocking);
        }
        // The cursor is closed only after the loop completes; the list is built fully in memory
        // before returning.
        cursor.close();
        Log.e("listEmployee", " " + listClocking.size());
        return listClocking;
    }
}
