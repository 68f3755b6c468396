/*
 * Keeps a local history table of clockings and lets callers add, page through, count and remove
 * rows. Entries come in as Clocking objects via AddClockingHistory but are read back as
 * ClockingHistory objects, built by cursor position from the nine columns in
 * CREATE_TABLE_CLOCKINGHISTORY order. getCountNotSync and getClockingHistoryNotSync look at every
 * row in the table, with no filter. deleteSyncedHistory removes a batch by _id in one transaction,
 * and truncateHistory empties the table and restarts the _id counter.
 */
package DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import entity.Clocking;
import entity.ClockingHistory;

import java.util.ArrayList;
import java.util.List;

public class ClockingHistoryDAO extends SchemaRelationnel
{
    public static final String TABLE_NAME_CLOCKINGHISTORY = "ClockingHistory";
    public static final String ID = "_id";
    public static final String CLOCKING_EMPLOYEEHISTORY = "employeeIDHistory";
    public static final String CLOCKING_DATEHISTORY = "clockingDateHistory";
    public static final String CLOCKING_OBSERVATIONHISTORY = "clockingObservationHistory";
    public static final String DEVISE_IDHISTORY = "deviseIDHistory";
    public static final String LONGITUDEHISTORY = "longitudeHistory";
    public static final String LATITUDEHISTORY = "latitudeHistory";
    public static final String DATE_MHISTORY = "dateMHistory";
    public static final String CLOCKING_STATUSHISTORY = "clockingStatusHistory";

    /**
     * Column order is _id, employee, date, status, observation, device, longitude, latitude,
     * dateM; both read methods pass indexes 0 to 8 to the ClockingHistory constructor in exactly
     * this order.
     */
    public static final String CREATE_TABLE_CLOCKINGHISTORY = "CREATE TABLE "
            + TABLE_NAME_CLOCKINGHISTORY
            + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CLOCKING_EMPLOYEEHISTORY + " VARCHAR(255) , "
            + CLOCKING_DATEHISTORY + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + CLOCKING_STATUSHISTORY + " TEXT,"
            + CLOCKING_OBSERVATIONHISTORY + " TEXT, "
            + DEVISE_IDHISTORY + " VARCHAR(255) , "
            + LONGITUDEHISTORY + " REAL, "
            + LATITUDEHISTORY + " REAL,  " 
            + DATE_MHISTORY + " DATETIME);" ;
    public static final String DROP_TABLE_CLOCKINGHISTORY = "DROP TABLE IF EXISTS " + TABLE_NAME_CLOCKINGHISTORY;

    public ClockingHistoryDAO(Context context)
    {
        super(context);
    }

    /**
     * dateMHistory is not set, so it is NULL in new rows. The status key is put twice with the
     * same getter, and the second put simply replaces the first. Returns the new _id, or -1 on
     * failure.
     */
    public Long AddClockingHistory(Clocking clockingH)
    {
        ContentValues cv = new ContentValues();
        cv.put(CLOCKING_EMPLOYEEHISTORY, clockingH.getEmployeeID());
        cv.put(CLOCKING_DATEHISTORY, clockingH.getClockingDate());
        cv.put(CLOCKING_STATUSHISTORY, clockingH.getClockingStatus());
        cv.put(CLOCKING_OBSERVATIONHISTORY, clockingH.getObservation());
        cv.put(DEVISE_IDHISTORY, clockingH.getDeviseID());
        cv.put(LONGITUDEHISTORY, clockingH.getLongitude());
        cv.put(LATITUDEHISTORY, clockingH.getLatitude());
        cv.put(CLOCKING_STATUSHISTORY, clockingH.getClockingStatus());
        return getWritableDatabase().insert(TABLE_NAME_CLOCKINGHISTORY, null, cv);
    }

    /**
     * Deletes by primary key _id and returns the count removed, 0 or 1.
     */
    public int DeleteClockingHistory(int id)
    {
        return getReadableDatabase().delete(TABLE_NAME_CLOCKINGHISTORY,  ID + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Observation and dateM are left untouched. The row is chosen by comparing _id with
     * getClockingIDHistory(), and the result is the number of rows updated.
     */
    public int UpdateClockingHistory(ClockingHistory c)
    {
        ContentValues cv = new ContentValues();
        cv.put(CLOCKING_EMPLOYEEHISTORY, c.getEmployeeIDHistory());
        cv.put(CLOCKING_DATEHISTORY, c.getClockingDateHistory());
        cv.put(DEVISE_IDHISTORY, c.getDeviseIDHistory());
        cv.put(LONGITUDEHISTORY, c.getLongitudeHistory());
        cv.put(LATITUDEHISTORY, c.getLatitudeHistory());
        cv.put(CLOCKING_STATUSHISTORY, c.getClockingStatusHistory());
        return getWritableDatabase().update(TABLE_NAME_CLOCKINGHISTORY, cv, ID + "=?", new String[] { String.valueOf(c.getClockingIDHistory()) });
    }

    /**
     * _id is read as a long and narrowed to int; the remaining eight columns are all read as
     * strings, including the REAL coordinates.
     */
    public List<ClockingHistory> getAllClockingHistory()
    {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME_CLOCKINGHISTORY + ";", null);
        List<ClockingHistory> listClockingHistory = new ArrayList();
        ClockingHistory clockingH;

        while (cursor.moveToNext())
        {
            clockingH = new ClockingHistory((int) cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3),cursor.getString(4), cursor.getString(5),cursor.getString(6),cursor.getString(7), cursor.getString(8));

            listClockingHistory.add(clockingH);
        }
        cursor.close();
        Log.e("listEmployee", " " + listClockingHistory.size());
        return listClockingHistory;
    }

    /**
     * Same effect as DeleteClockingHistory but takes a long id and uses the writable database.
     */
    public int deleteClockingHistory(long clockingIDHistory) {
        return getWritableDatabase().delete(TABLE_NAME_CLOCKINGHISTORY, "_id = ?", new String[]{String.valueOf(clockingIDHistory)});
    }

    /**
     * Pages through the whole table oldest date first. For example, limit 50 and offset 100 skip
     * the first 100 rows in date order and return at most the next 50. Rows with equal dates have
     * no fixed relative order.
     */
    public List<ClockingHistory> getClockingHistoryNotSync(int limit, int offset) {
    List<ClockingHistory> listClockingHistory = new ArrayList<>();
    // On trie par date, les plus anciens pointages d'abord
    String query = "SELECT * FROM " + TABLE_NAME_CLOCKINGHISTORY + " ORDER BY " + CLOCKING_DATEHISTORY + " ASC LIMIT ? OFFSET ?";
    Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(limit), String.valueOf(offset)});

    // An empty page makes moveToFirst return false, so an empty list is returned, never null.
    if (cursor != null && cursor.moveToFirst()) {
        do {
            ClockingHistory clockingH = new ClockingHistory(
                cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getString(6), cursor.getString(7),cursor.getString(8)
            );
            listClockingHistory.add(clockingH);
        } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();
    return listClockingHistory;
    }

        /**
         * A null or empty list returns before the database is opened. All deletes share one
         * transaction: if any call throws, setTransactionSuccessful is skipped and endTransaction
         * rolls back every delete in the batch. The error is only logged, so the caller gets no
         * exception. Ids matching no row are silently ignored.
         */
        public void deleteSyncedHistory(java.util.List<String> ids) {
    if (ids == null || ids.isEmpty()) return;
    
    SQLiteDatabase db = this.getWritableDatabase();
    db.beginTransaction(); // On commence une transaction
    try {
        for (String id : ids) {
            // On supprime chaque ligne par son ID
            db.delete(TABLE_NAME_CLOCKINGHISTORY, "_id = ?", new String[]{id});
        }
        db.setTransactionSuccessful(); // Validation
    } catch (Exception e) {
        Log.e("DB_ERROR", "Erreur lors de la suppression groupée: " + e.getMessage());
    } finally {
        db.endTransaction(); // Fin de transaction
    }
    }

    /**
     * Both statements run in one transaction, so the rows and the counter are cleared together or
     * not at all. sqlite_sequence holds the AUTOINCREMENT high-water mark; removing this table's
     * entry makes the next insert receive _id 1. Failures are logged and swallowed.
     */
    public void truncateHistory(){
    SQLiteDatabase db = this.getWritableDatabase();
    db.beginTransaction();
    try {
        db.execSQL("DELETE FROM " + TABLE_NAME_CLOCKINGHISTORY);
        // Réinitialise le compteur d'ID pour recommencer à 1
        db.execSQL("DELETE FROM sqlite_sequence WHERE name='" + TABLE_NAME_CLOCKINGHISTORY + "'");
        
        db.setTransactionSuccessful();
    } catch (Exception e) {
        Log.e("DB_ERROR", "Erreur truncate : " + e.getMessage());
    } finally {
        db.endTransaction();
    }
    }

    /**
     * Counts every row currently in the table, with no sync condition; returns 0 for an empty
     * table.
     */
    public int getCountNotSync() {
    int count = 0;
    // On compte combien de lignes sont présentes dans la table d'historique
    String query = "SELECT COUNT(*) FROM " + TABLE_NAME_CLOCKINGHISTORY;
    
    Cursor cursor = getReadableDatabase().rawQuery(query, null);
    
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0); // Récupère le premier résultat (le compte)
        }
        cursor.close(); // Toujours fermer le curseur pour libérer la mémoire
    }
    return count;
}
}
