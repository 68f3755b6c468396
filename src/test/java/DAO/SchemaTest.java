/*
 * Checks SchemaRelationnel's rebuild paths on its writable database. A table rebuilt by
 * dropTableAndCreate, dropAndCreateDataBaseSchema or onUpgrade must come back empty and still
 * accept a row of defaults. Each per-table create method must rebuild a dropped table and throw on
 * a table that already exists.
 */
package DAO;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, schema: SchemaRelationnel's create, drop and recreate calls leave the tables usable. */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    /**
     * The first five entries line up by index with the create methods in the last test, which has
     * none for the device table.
     */
    private static final String[] TABLES = {SchemaRelationnel.TABLE_NAME_EMPLOYEE, SchemaRelationnel.TABLE_NAME_CLOCKING,
            SchemaRelationnel.TABLE_NAME_FINGERPRINT, SchemaRelationnel.TABLE_NAME_CLOCKINGHISTORY,
            SchemaRelationnel.TABLE_NAME_DEVICEPOSITION, SchemaRelationnel.TABLE_NAME_DEVICE};
    private final SchemaRelationnel schema = new SchemaRelationnel(RuntimeEnvironment.getApplication());
    private final SQLiteDatabase db = schema.getWritableDatabase();

    private void fillEveryTable() {
        // DEFAULT VALUES fills every column with its default, so this insert only works while no
        // column is NOT NULL without a default. It also gives each rebuild a row to remove.
        for (String table : TABLES) db.execSQL("INSERT INTO " + table + " DEFAULT VALUES");
    }

    private void assertEveryTableEmptyAndUsable() {
        for (String table : TABLES) {
            // The table name is the assertion message, so a failure names the table that kept its
            // rows.
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
            db.execSQL("INSERT INTO " + table + " DEFAULT VALUES");
        }
    }

    @Test
    public void dropTableAndCreateRecreatesEachTableEmpty() {
        fillEveryTable();
        for (String table : TABLES) schema.dropTableAndCreate(table);
        assertEveryTableEmptyAndUsable();
    }

    @Test
    public void dropAndCreateDataBaseSchemaRecreatesAllTablesEmpty() {
        fillEveryTable();
        schema.dropAndCreateDataBaseSchema();
        assertEveryTableEmptyAndUsable();
    }

    @Test
    public void upgradeRecreatesAllTablesEmpty() {
        fillEveryTable();
        // Versions 1 and 2 are passed; the test only expects every table to be recreated empty.
        schema.onUpgrade(db, 1, 2);
        assertEveryTableEmptyAndUsable();
    }

    @Test
    public void createTableCallsRebuildADroppedTableAndRefuseAnExistingOne() {
        Runnable[] creates = {schema::CreateTableEmployee, schema::CreateTableClocking, schema::CreateTableFinger,
                schema::CreateTableClockingHistory, schema::CreateTableDevicePosition};
        for (int i = 0; i < creates.length; i++) {
            db.execSQL("DROP TABLE " + TABLES[i]);
            creates[i].run();
            // Inserting before the second create shows the rebuilt table accepts rows.
            db.execSQL("INSERT INTO " + TABLES[i] + " DEFAULT VALUES");
            try {
                // A second create on the existing table must throw SQLiteException; if it does
                // not, the next line fails the test.
                creates[i].run();
                throw new AssertionError(TABLES[i] + " created twice");
            } catch (SQLiteException expected) {
                // plain CREATE TABLE: the table is already there
            }
        }
    }
}
