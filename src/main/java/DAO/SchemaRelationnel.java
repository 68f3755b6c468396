/*
 * Defines the SQLite schema for employees, clockings, clocking history, fingerprint records,
 * device positions and devices as SQL strings built from shared table and column name constants,
 * and runs them on the writable database of the DAODb parent. onCreate builds all six tables plus
 * an index on the fingerprint table's employee column. onUpgrade and dropAndCreateDataBaseSchema
 * drop every table and build it again, so all stored rows are lost. Per-table helpers let callers
 * drop and recreate one table by name, or just create one.
 */
package DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SchemaRelationnel extends DAODb {

    public static final String TABLE_NAME_EMPLOYEE="Employee";
    public static final String TABLE_NAME_CLOCKING="Clocking";
    public static final String TABLE_NAME_FINGERPRINT="EmployeeFingerPrint";
    public static final String TABLE_NAME_CLOCKINGHISTORY="ClockingHistory";
    public static final String TABLE_NAME_DEVICEPOSITION="DevicePosition";

    public static final String TABLE_NAME_DEVICE="Device";

    /**
     * Clocking's CLOCKING_EMPLOYEE holds the same column name, so Employee, Clocking and
     * EmployeeFingerPrint all store the employee reference in a column called employeeID and can
     * be joined on it.
     */
    public static final String EMPLOYEE_ID="employeeID";
    /**
     * Every table uses this column as its INTEGER PRIMARY KEY AUTOINCREMENT key, so SQLite assigns
     * increasing row ids and does not reuse them after deletes while the table exists.
     */
    public static final String ID="_id";
    public static final String EMPLOYEE_NAME="employeeName";
    public static final String EMPLOYEE_SECONDNAME="employeeSecondName";
    public static final String EMPLOYEE_SURNAME="employeeSurName";


    public static final String CLOCKING_EMPLOYEE="employeeID";
    public static final String CLOCKING_EMPLOYEEHISTORY="employeeIDHistory";
    public static final String CLOCKING_ID="clockingID";
    public static final String CLOCKING_DATE="clockingDate";
    public static final String CLOCKING_DATEHISTORY="clockingDateHistory";
    public static final String DEVISE_ID="deviseID";
    public static final String DEVISE_IDHISTORY="deviseIDHistory";
    public static final String LONGITUDE="longitude";
    public static final String LONGITUDEHISTORY="longitudeHistory";
    public static final String LATITUDE="latitude";
    public static final String LATITUDEHISTORY="latitudeHistory";
    public static final String CLOCKING_STATUS="clockingStatus";
    public static final String CLOCKING_STATUSHISTORY="clockingStatusHistory";
    public static final String CLOCKING_OBSERVATIONHISTORY="clockingObservationHistory";

    public static final String FINGERPRINT="fingerPrint";

    public static final String FINGERPRINT_OBSERVATION="observation";



    public static final String DESCRIPTION="description";
    public static final String IMG_NAME="imgFingerPrintName";
    public static final String IMG_DATA="imgFingerData";
    public static final String ENROL_ON="enrolled_on";
    public static final String DATE_E="dateE";
    public static final String DATE_M="dateM";
    public static final String DATE_MHISTORY="dateMHistory";
    public static final String DEVICEPOSITION_LOGITUDE="DEVICEPOSITION_LOGITUDE";
    public static final String DEVICEPOSITION_LATITUDE="DEVICEPOSITION_LATITUDE";
    public static final String DEVICEPOSITION_DATE="DEVICEPOSITION_DATE";
    public static final String DEVICENAME="DEVICENAME";
    public static final String DEVICEDESCRIPTION="DEVICEDESCRIPTION";
    public static final String DEVICEIDONSERVER="DEVICEIDONSERVER";

    /**
     * Has no IF NOT EXISTS clause, so running it while the index exists fails; onUpgrade gets
     * around this because dropping EmployeeFingerPrint first also drops that table's indexes in
     * SQLite.
     */
    public static final String INDEX_EMP_ID = "CREATE INDEX idx_emp_id ON "+ TABLE_NAME_FINGERPRINT+"("+EMPLOYEE_ID+");";

    /**
     * SQLite does not enforce VARCHAR lengths, so a 300-character name still fits in a
     * VARCHAR(255) column; the declared sizes only give these columns TEXT affinity.
     */
    public static final String CREATE_TABLE_EMPLOYEE="CREATE TABLE "
            + TABLE_NAME_EMPLOYEE
            + " ("+ ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + EMPLOYEE_ID +" VARCHAR(50), "
            + EMPLOYEE_NAME+" VARCHAR(255), "
            + EMPLOYEE_SECONDNAME +" VARCHAR(255) , "
            + EMPLOYEE_SURNAME +" VARCHAR(255));";

    public static final String DROP_TABLE_EMPLOYEE="DROP TABLE IF EXISTS "
            + TABLE_NAME_EMPLOYEE;


    /**
     * When an insert omits clockingDate, it is filled with CURRENT_TIMESTAMP, which SQLite writes
     * as UTC text such as 2000-01-01 08:30:00. dateM has no default and stays null unless set.
     * Longitude and latitude have REAL affinity, so they compare numerically.
     */
    public static final String CREATE_TABLE_CLOCKING="CREATE TABLE "
            + TABLE_NAME_CLOCKING+" (" + ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CLOCKING_EMPLOYEE +" VARCHAR(255),"
            + CLOCKING_ID+" INTEGER, "
            + CLOCKING_DATE +" DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + DEVISE_ID +" VARCHAR(255) , "
            + LONGITUDE +" REAL, "
            + LATITUDE +" REAL, "
            + CLOCKING_STATUS+" TEXT, "
            + DATE_M + " DATETIME"
            + ");";

    public static final String DROP_TABLE_CLOCKING="DROP TABLE IF EXISTS "
            + TABLE_NAME_CLOCKING;



    /**
     * dateE is stamped with current_timestamp on insert when not given, while dateM stays null
     * until a caller writes it.
     */
    public static final String CREATE_TABLE_FINGERPRINT="CREATE TABLE "
            + TABLE_NAME_FINGERPRINT+" ("+ ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + EMPLOYEE_ID +" VARCHAR(50), "
            + FINGERPRINT+" BLOB, "
            + FINGERPRINT_OBSERVATION+" TEXT, "
            + DESCRIPTION+" VARCHAR(255), "
            + IMG_NAME +" VARCHAR(255), "
            + IMG_DATA+" TEXT, "
            + ENROL_ON +" VARCHAR(255), "
            + DATE_E + " DATETIME DEFAULT current_timestamp, "
            + DATE_M +" DATETIME" + ");";

    public static final String DROP_TABLE_FINGERPRINT="DROP TABLE IF EXISTS "
            + TABLE_NAME_FINGERPRINT;

    /**
     * Mirrors Clocking's data under separate column names ending in History and adds an
     * observation column. It has no clockingID column, so a history row is not keyed to a clocking
     * by id.
     */
    public static final String CREATE_TABLE_CLOCKINGHISTORY="CREATE TABLE "
            + TABLE_NAME_CLOCKINGHISTORY
            + " ("+ ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CLOCKING_EMPLOYEEHISTORY +" VARCHAR(255) , "
            + CLOCKING_DATEHISTORY+" DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + CLOCKING_STATUSHISTORY+" TEXT,"
            + CLOCKING_OBSERVATIONHISTORY+" TEXT, "
            + DEVISE_IDHISTORY +" VARCHAR(255) , "
            + LONGITUDEHISTORY +" REAL, "
            + LATITUDEHISTORY +" REAL,  "
            + DATE_MHISTORY +" DATETIME"
            + ");";

    public static final String DROP_TABLE_CLOCKINGHISTORY="DROP TABLE IF EXISTS "
            + TABLE_NAME_CLOCKINGHISTORY;



    /**
     * Coordinates here are VARCHAR, which gives them TEXT affinity, unlike Clocking's REAL
     * columns. They therefore compare as strings, so '10.5' sorts before '9.2'.
     */
    public static final String CREATE_TABLE_DEVICEPOSITION="CREATE TABLE "
            + TABLE_NAME_DEVICEPOSITION
            + " ("+ ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICENAME +" TEXT,"
            + DEVICEPOSITION_DATE +" DATETIME, "
            + DEVICEPOSITION_LOGITUDE +" VARCHAR(255), "
            + DEVICEPOSITION_LATITUDE +" VARCHAR(255)" + ");";

    public static final String DROP_TABLE_DEVICEPOSITION="DROP TABLE IF EXISTS "
            + TABLE_NAME_DEVICEPOSITION;

    public static final String CREATE_TABLE_DEVICE="CREATE TABLE "
            + TABLE_NAME_DEVICE
            + " ("+ ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICENAME +" TEXT,"
            + DEVICEDESCRIPTION +" TEXT, "
            + DEVICEIDONSERVER +" INTEGER" + ");";

    public static final String DROP_TABLE_DEVICE="DROP TABLE IF EXISTS "
            + TABLE_NAME_DEVICE;



    /**
     * Only forwards the context to DAODb.
     */
    public SchemaRelationnel(final Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_EMPLOYEE);
        db.execSQL(CREATE_TABLE_CLOCKING);
        db.execSQL(CREATE_TABLE_FINGERPRINT);
        db.execSQL(CREATE_TABLE_CLOCKINGHISTORY);
        db.execSQL(CREATE_TABLE_DEVICEPOSITION);
        db.execSQL(CREATE_TABLE_DEVICE);
        db.execSQL(INDEX_EMP_ID);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL(DROP_TABLE_EMPLOYEE);
        db.execSQL(DROP_TABLE_CLOCKING);
        db.execSQL(DROP_TABLE_FINGERPRINT);
        db.execSQL(DROP_TABLE_CLOCKINGHISTORY);
        db.execSQL(DROP_TABLE_DEVICEPOSITION);
        db.execSQL(DROP_TABLE_DEVICE);

        //recreate
        db.execSQL(CREATE_TABLE_EMPLOYEE);
        db.execSQL(CREATE_TABLE_CLOCKING);
        db.execSQL(CREATE_TABLE_FINGERPRINT);
        db.execSQL(CREATE_TABLE_CLOCKINGHISTORY);
        db.execSQL(CREATE_TABLE_DEVICEPOSITION);
        db.execSQL(CREATE_TABLE_DEVICE);
        db.execSQL(INDEX_EMP_ID);


    }
    /**
     * Opens the writable database and wipes every table without needing a version change. Each
     * table comes back empty, and because dropping a table clears its AUTOINCREMENT counter, ids
     * start again at 1.
     */
    public void dropAndCreateDataBaseSchema(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DROP_TABLE_EMPLOYEE);
        db.execSQL(DROP_TABLE_CLOCKING);
        db.execSQL(DROP_TABLE_FINGERPRINT);
        db.execSQL(DROP_TABLE_CLOCKINGHISTORY);
        db.execSQL(DROP_TABLE_DEVICEPOSITION);
        db.execSQL(DROP_TABLE_DEVICE);

        //recreate
        db.execSQL(CREATE_TABLE_EMPLOYEE);
        db.execSQL(CREATE_TABLE_CLOCKING);
        db.execSQL(CREATE_TABLE_FINGERPRINT);
        db.execSQL(CREATE_TABLE_CLOCKINGHISTORY);
        db.execSQL(CREATE_TABLE_DEVICEPOSITION);
        db.execSQL(CREATE_TABLE_DEVICE);



    }

    /**
     * Drops whatever table name is passed, then recreates it only if the name equals one of the
     * six table constants. For example, "Clocking" comes back as an empty table, while an unknown
     * name such as "Other" is dropped and not recreated. The switch compares strings with equals,
     * so case must match exactly. A null argument first drops a table literally named null, if one
     * exists, and then throws NullPointerException at the switch.
     */
    public void dropTableAndCreate(final String DROP_AND_CREATE_CODE) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS "+ DROP_AND_CREATE_CODE);
        // recreate the dropped table when it is one of the known tables
        switch (DROP_AND_CREATE_CODE) {
            case TABLE_NAME_EMPLOYEE:
                db.execSQL(CREATE_TABLE_EMPLOYEE);
                break;
            case TABLE_NAME_CLOCKING:
                db.execSQL(CREATE_TABLE_CLOCKING);
                break;
            case TABLE_NAME_FINGERPRINT:
                db.execSQL(CREATE_TABLE_FINGERPRINT);
                break;
            case TABLE_NAME_CLOCKINGHISTORY:
                db.execSQL(CREATE_TABLE_CLOCKINGHISTORY);
                break;
            case TABLE_NAME_DEVICEPOSITION:
                db.execSQL(CREATE_TABLE_DEVICEPOSITION);
                break;
            case TABLE_NAME_DEVICE:
                db.execSQL(CREATE_TABLE_DEVICE);
                break;
        }

    }
    /**
     * Each Create helper runs a bare CREATE TABLE, so calling one while its table already exists
     * makes execSQL throw SQLException. The table has to be absent first, for example after
     * dropTableAndCreate has dropped an unknown-cased name or after a manual drop.
     */
    public void   CreateTableEmployee(){
        this.getWritableDatabase().execSQL(CREATE_TABLE_EMPLOYEE);
    }
    public void CreateTableClocking(){
        this.getWritableDatabase().execSQL(CREATE_TABLE_CLOCKING);
    }
    public void CreateTableFinger(){
        this.getWritableDatabase().execSQL(CREATE_TABLE_FINGERPRINT);
    }
    public void CreateTableClockingHistory(){
        this.getWritableDatabase().execSQL(CREATE_TABLE_CLOCKINGHISTORY);
    }
    public void CreateTableDevicePosition(){
        this.getWritableDatabase().execSQL(CREATE_TABLE_DEVICEPOSITION);
    }


}
