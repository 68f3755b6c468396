/*
 * Stores employee fingerprint records in a local SQLite table, converting between the entity's
 * Base64 text and the BLOB kept in the fingerprint column. Writers decode Base64 to bytes on the
 * way in, and every method that returns entities encodes the BLOB back to Base64 and fills a fresh
 * entity per row. The observation column doubles as a sync flag: rows reading "NOTSYNC" are the
 * ones fetched and counted for upload, and markAsSynced, updateStatusToSynced and the bulk insert
 * set it to "SYNC". Database handles come from the inherited getReadableDatabase and
 * getWritableDatabase and are not closed here, while each cursor is closed after use.
 */
package DAO;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import entity.EmployeeFingerPrint;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmployeeFingerPrintDAO extends SchemaRelationnel {
    /** Table name */
    public static final String TABLE_NAME = "EmployeeFingerPrint";

    /** Columns of the table */
    public static final String ID = "_id";
    public static final String EMPLOYEE_ID = "employeeID";
    public static final String FINGERPRINT = "fingerPrint";
    public static final String FINGERPRINT_OBSERVATION = "observation";
    public static final String DESCRIPTION = "description";
    public static final String IMG_NAME = "imgFingerPrintName";
    public static final String IMG_DATA = "imgFingerData";
    public static final String DATE_E = "dateE";

    /**
     * ENROL_ON is written by both insert paths but read back only by the paged unsynced query,
     * while DATE_E is read by the other readers but never written by this class.
     */
    public static final String ENROL_ON = "enrolled_on";
    /**
     * DATE_M is stamped with local time in the pattern yyyy-MM-dd HH:mm:ss by
     * UpdateEmployeeFingerPrint and markAsSynced.
     */
    public static final String DATE_M = "dateM";

    public EmployeeFingerPrintDAO(Context context) {
        super(context);
    }

    //Insert new finger print
    public Long AddEmployeeFingerPrint(EmployeeFingerPrint employeeFingerPrint) throws UnsupportedEncodingException {

        ContentValues values = new ContentValues();

        values.put(EMPLOYEE_ID, employeeFingerPrint.getEmployeeID());

        // Décoder la chaîne Base64 complète
        byte[] decodedFingerprint = android.util.Base64.decode(employeeFingerPrint.getFingerPrint(), Base64.DEFAULT);

        // The Base64 text is stored as raw bytes, so each 4-character group becomes 3 bytes in the
        // BLOB. Text with bad padding makes Base64.decode throw IllegalArgumentException before
        // anything is inserted.
        values.put(FINGERPRINT, decodedFingerprint);
        // Observation is copied from the caller, so the record shows up in the unsynced queries
        // only if the caller set it to NOTSYNC.
        values.put(FINGERPRINT_OBSERVATION, employeeFingerPrint.getObservation());
        values.put(DESCRIPTION, employeeFingerPrint.getDescription());
        values.put(IMG_NAME, employeeFingerPrint.getImgFingerPrint());
        values.put(IMG_DATA, employeeFingerPrint.getImgFingerData());
        values.put(ENROL_ON, employeeFingerPrint.getEnrolled_on());

        SQLiteDatabase db = this.getWritableDatabase();
        // insert returns the new row id, or -1 when SQLite reports an error, rather than throwing.
        return db.insert(TABLE_NAME, null, values);
    }

    //Delete a finger print
    public int DeleteEmployeeFingerPrint(int fingerPrintID) {

        SQLiteDatabase db = this.getReadableDatabase();

        // Returns the number of rows removed: 0 when no row has that _id.
        return db.delete(TABLE_NAME, ID + "=?",
                new String[]{String.valueOf(fingerPrintID)});
    }

    //Update finger print
    public void UpdateEmployeeFingerPrint(EmployeeFingerPrint employeeFingerPrint) {

        // updating row
        ContentValues values = new ContentValues();

        // Only observation, image name, image data and modification date change. Employee,
        // fingerprint bytes and description keep their stored values. The row is chosen by the
        // entity's fingerprint ID, and the updated-row count is discarded, so an unknown ID passes
        // without notice.
        values.put(FINGERPRINT_OBSERVATION, employeeFingerPrint.getObservation());
        values.put(IMG_NAME, employeeFingerPrint.getImgFingerPrint());
        // Image data is blanked to an empty string on every update, whatever the entity holds.
        values.put(IMG_DATA, "");
        // SimpleDateFormat uses the device's default time zone and locale.
        String valeur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        values.put(DATE_M, valeur);

        SQLiteDatabase db = this.getWritableDatabase();

        db.update(TABLE_NAME, values, ID + " =?", new String[]{String.valueOf(employeeFingerPrint.getFingerPrintID())});
    }

    //Find a finger print by its _id, read like getAllEmployeeFingerPrint (an empty entity when no row has it)
    @SuppressLint("Range")
    public EmployeeFingerPrint FindEmployeeFingerPrint(int ID) {

        // The entity is created before the query, so a missing _id yields an entity with none of
        // these fields set rather than null.
        EmployeeFingerPrint finger = new EmployeeFingerPrint();
        Cursor c = this.getReadableDatabase().rawQuery("SELECT * FROM EmployeeFingerPrint WHERE _id = ?", new String[]{String.valueOf(ID)});
        if (c.moveToFirst()) {
            // getColumnIndex returns -1 for a column absent from the result.
            // @SuppressLint("Range") only silences the lint check for that and adds no runtime
            // check.
            finger.setFingerPrintID(c.getInt(c.getColumnIndex("_id")));
            finger.setEmployeeID(c.getString(c.getColumnIndex(EMPLOYEE_ID)));
            byte[] blobData = c.getBlob(c.getColumnIndex(FINGERPRINT));
            if (blobData != null) {
                // Base64.DEFAULT output carries line breaks: a 60-byte blob encodes to 80
                // characters, split after the 76th.
                finger.setFingerPrint(Base64.encodeToString(blobData, Base64.DEFAULT));
            }
            finger.setObservation(c.getString(c.getColumnIndex(FINGERPRINT_OBSERVATION)));
            finger.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
            finger.setImgFingerPrint(c.getString(c.getColumnIndex(IMG_NAME)));
            finger.setImgFingerData(c.getString(c.getColumnIndex(IMG_DATA)));
            finger.setDateE(c.getString(c.getColumnIndex(DATE_E)));
        }
        c.close();
        return finger;
    }

    //Get all finger print
    @SuppressLint("Range")
    public List<EmployeeFingerPrint> getAllEmployeeFingerPrint() {

        List<EmployeeFingerPrint> listeFingerPrint = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM EmployeeFingerPrint";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.moveToFirst()) {
            do {

                EmployeeFingerPrint employeeFingerPrint = new EmployeeFingerPrint();

                // Récupération de l'ID (Clé primaire SQLite)
                employeeFingerPrint.setFingerPrintID(c.getInt(c.getColumnIndex(ID)));

                // Récupération de l'ID de l'employé
                employeeFingerPrint.setEmployeeID(c.getString(c.getColumnIndex(EMPLOYEE_ID)));

                // Gérer l'empreinte (Binaire vers Base64)
                byte[] blobData = c.getBlob(c.getColumnIndex(FINGERPRINT));

                // A NULL blob leaves the entity's fingerprint unset instead of encoding an empty
                // string.
                if (blobData != null) {
                    employeeFingerPrint.setFingerPrint(Base64.encodeToString(blobData, Base64.DEFAULT));
                }

                employeeFingerPrint.setObservation(c.getString(c.getColumnIndex(FINGERPRINT_OBSERVATION)));

                employeeFingerPrint.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));

                employeeFingerPrint.setImgFingerPrint(c.getString(c.getColumnIndex(IMG_NAME)));

                employeeFingerPrint.setImgFingerData(c.getString(c.getColumnIndex(IMG_DATA)));

                // enrolled_on is not read here; only the paged unsynced query returns it.
                employeeFingerPrint.setDateE(c.getString(c.getColumnIndex(DATE_E)));

                listeFingerPrint.add(employeeFingerPrint);

            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        // Affiche le nombre d'empreintes chargées
        android.util.Log.e("DB_LOAD", "Nombre d'empreintes chargées : " + listeFingerPrint.size());

        return listeFingerPrint;
    }

    //Get all finger print for sync
    @SuppressLint("Range")
    public List<EmployeeFingerPrint> getEmployeeFingerPrintNotSync() {
        List<EmployeeFingerPrint> listeFingerPrint = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM EmployeeFingerPrint WHERE observation = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        // The NOTSYNC marker is passed as a bound argument and compared for equality, so rows with
        // any other observation, including NULL, are left out.
        Cursor c = db.rawQuery(selectQuery, new String[]{"NOTSYNC"});

        // looping through all rows and adding to list
        if (c != null && c.moveToFirst()) {
            do {
                EmployeeFingerPrint employeeFingerPrint = new EmployeeFingerPrint();

                employeeFingerPrint.setFingerPrintID(c.getInt(c.getColumnIndex(ID)));

                // Récupération de l'ID de l'employé
                employeeFingerPrint.setEmployeeID(c.getString(c.getColumnIndex(EMPLOYEE_ID)));

                byte[] blobData = c.getBlob(c.getColumnIndex(FINGERPRINT));
                if (blobData != null) {
                    employeeFingerPrint.setFingerPrint(Base64.encodeToString(blobData, Base64.DEFAULT));
                }

                employeeFingerPrint.setObservation(c.getString(c.getColumnIndex(FINGERPRINT_OBSERVATION)));

                employeeFingerPrint.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));

                employeeFingerPrint.setImgFingerPrint(c.getString(c.getColumnIndex(IMG_NAME)));

                employeeFingerPrint.setImgFingerData(c.getString(c.getColumnIndex(IMG_DATA)));

                employeeFingerPrint.setDateE(c.getString(c.getColumnIndex(DATE_E)));

                listeFingerPrint.add(employeeFingerPrint);

            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        // Log pour vérifier le bon fonctionnement
        android.util.Log.d("SYNC_INFO", listeFingerPrint.size() + " empreintes en attente de synchronisation.");

        return listeFingerPrint;
    }

    /**
     * Paged variant of the unsynced query. Limit and offset are written into the SQL text, so
     * limit 50 with offset 100 returns matching rows 101 to 150 in SQLite's scan order, since
     * there is no ORDER BY. The offset counts only rows still marked NOTSYNC when the query runs.
     */
    @SuppressLint("Range")
    public List<EmployeeFingerPrint> getEmployeeFingerPrintNotSync(int limit, int offset) {
        List<EmployeeFingerPrint> listeFingerPrint = new ArrayList<>();
        String selectQuery = "SELECT * FROM EmployeeFingerPrint WHERE observation = ? LIMIT " + limit + " OFFSET " + offset;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{"NOTSYNC"});

        if (c != null && c.moveToFirst()) {
            do {
                EmployeeFingerPrint ef = new EmployeeFingerPrint();
                ef.setFingerPrintID(c.getInt(c.getColumnIndex(ID)));
                ef.setEmployeeID(c.getString(c.getColumnIndex(EMPLOYEE_ID)));

                byte[] blobData = c.getBlob(c.getColumnIndex(FINGERPRINT));
                if (blobData != null) {
                    // NO_WRAP gives a single-line string, unlike the DEFAULT encoding of the other
                    // readers, so the same 60 bytes yield 80 characters with no break.
                    ef.setFingerPrint(Base64.encodeToString(blobData, Base64.NO_WRAP));
                }

                ef.setObservation(c.getString(c.getColumnIndex(FINGERPRINT_OBSERVATION)));

                ef.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));

                // Image name and DATE_E are not filled here, but enrolled_on is, which the other
                // readers skip.
                ef.setImgFingerData(c.getString(c.getColumnIndex(IMG_DATA)));

                //Ramener la date du scan depuis la base
                ef.setEnrolled_on(c.getString(c.getColumnIndex(ENROL_ON)));

                listeFingerPrint.add(ef);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return listeFingerPrint;
    }

    // Passe les empreintes données au statut "SYNC"
    public void updateStatusToSynced(List<String> ids) {
        // A null or empty list returns before any write handle is opened.
        if (ids == null || ids.isEmpty()) return;

        SQLiteDatabase db = this.getWritableDatabase(); // Accès en écriture
        // All updates share one transaction. If an exception escapes the loop, endTransaction runs
        // without setTransactionSuccessful and every status change in the batch is rolled back.
        db.beginTransaction(); // Démarre la transaction

        try {
            ContentValues values = new ContentValues();
            values.put("observation", "SYNC"); // Le nouveau statut

            // Each id is bound as text against _id, and an id with no row updates nothing. DATE_M
            // is not stamped here, unlike in markAsSynced.
            for (String id : ids) {
                // On cible les lignes où l'ID (_id) correspond
                db.update(TABLE_NAME, values, "_id = ?", new String[]{id});
            }
            db.setTransactionSuccessful(); // Valide si tout s'est bien passé
        } finally {
            db.endTransaction(); // Termine
        }
    }

    /**
     * Retourne le nombre total d'empreintes stockées dans la base de données
     */
    public int getFingerCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count is the size of a full SELECT over the table, so an empty table gives 0.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Met à jour le statut de l'enregistrement pour indiquer qu'il a été synchronisé
     */
    public int markAsSynced(long id) {

        ContentValues values = new ContentValues();

        values.put(FINGERPRINT_OBSERVATION, "SYNC");
        values.put(DATE_M, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // Returns the number of rows changed, 0 when no row has that _id.
        return getWritableDatabase().update(
                TABLE_NAME,
                values,
                "_id = ?",
                new String[]{String.valueOf(id)}
        );
    }

    /**
     * Insertion en masse des empreintes dans une seule transaction.
     * Les conflits sont résolus en remplaçant la ligne existante.
     */
    public interface ProgressListener {
        /**
         * The calls made inside the loop of insertFingerprintsBulk run on the caller's thread
         * while the transaction is still open.
         */
        void onProgressUpdate(int current, int total);
    }

    /**
     * One writable handle and one transaction cover the whole list, so either every row is
     * committed or none is. Each row is stored as already synced, so these rows never appear in
     * the NOTSYNC queries or count.
     */
    public void insertFingerprintsBulk(List<EmployeeFingerPrint> fingerprints, ProgressListener listener) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // With an empty list the loop is skipped, an empty transaction commits, and the
            // listener gets a single call with 0 and 0.
            for (int i = 0; i < fingerprints.size(); i++) {
                EmployeeFingerPrint fp = fingerprints.get(i);
                ContentValues values = new ContentValues();

                values.put(EMPLOYEE_ID, fp.getEmployeeID());

                // On décode le Base64 pour le transformer en Blob (Byte[])
                byte[] fingerBytes = Base64.decode(fp.getFingerPrint(), Base64.DEFAULT);
                // A bad Base64 string throws here. The exception reaches the catch, is logged and
                // rethrown, and the finally rolls back the whole batch.
                values.put(FINGERPRINT, fingerBytes);

                values.put(FINGERPRINT_OBSERVATION, "SYNC");
                values.put(DESCRIPTION, fp.getDescription());
                values.put(IMG_NAME, fp.getImgFingerPrint());
                values.put(ENROL_ON, fp.getEnrolled_on());

                // CONFLICT_REPLACE removes any existing row that breaks a uniqueness constraint
                // before inserting this one. No _id is put, so the key comes from SQLite.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                // Progress is reported every tenth row, counting from zero. With 25 rows the
                // listener gets 0, 10 and 20 here, then 25 once the batch is committed.
                if (i % 10 == 0 && listener != null) {
                    listener.onProgressUpdate(i, fingerprints.size());
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DB_ERROR", "Erreur lors du clonage: " + e.getMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
        // Reached only when the batch was committed: the listener then gets current == total.
        if (listener != null) listener.onProgressUpdate(fingerprints.size(), fingerprints.size());
    }

    /**
     * COUNT(*) without grouping yields exactly one row. Any exception is logged and 0 is returned,
     * so 0 can mean either no pending rows or a failed query.
     */
    public int getCountNotSync() {
        int count = 0;
        Cursor cursor = null;
        try {

            String selectQuery = "SELECT COUNT(*) FROM EmployeeFingerPrint WHERE observation = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            // On utilise le même marqueur "NOTSYNC" que dans getEmployeeFingerPrintNotSync
            cursor = db.rawQuery(selectQuery, new String[]{"NOTSYNC"});

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            android.util.Log.e("DB_COUNT_ERROR", "Erreur lors du comptage des empreintes: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Vide la table
     */
    public void clearTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row. The next statement then drops this table's entry
        // in sqlite_sequence, resetting the counter SQLite keeps for AUTOINCREMENT keys so new
        // rows are numbered from 1 again.
        db.delete(TABLE_NAME, null, null);
        // Réinitialiser l'autoincrement de SQLite
        db.execSQL("DELETE FROM sqlite_sequence WHERE name='" + TABLE_NAME + "'");
    }
}
