/*
 * Abstract SQLiteOpenHelper base that fixes the database file name and schema version its
 * subclasses open.
 */
package DAO;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DAODb extends SQLiteOpenHelper
{
    protected static final String DBNAME = "gtimerSQLiteDb";
    protected static final int VERSION = 2;

    public DAODb(Context context)
    {
        super(context,DBNAME , null, VERSION);
    }
}
