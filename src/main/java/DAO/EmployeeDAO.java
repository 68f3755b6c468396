/*
 * Persists Employee records in a SQLite table and supports insert, update, delete, listing, lookup
 * by employeeID and a row count. Reads build Employee objects from cursor positions 0 to 4, which
 * follow the column order of the literal CREATE_TABLE string. That string hard-codes the same
 * names as the constants, so a constant and the schema text must be changed together.
 */
package DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import entity.Employee;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDAO extends SchemaRelationnel
{
  public static final String TABLE_NAME = "Employee";
  public static final String ID = "_id";
  public static final String EMPLOYEE_ID = "employeeID";
  public static final String EMPLOYEE_NAME = "employeeName";
  public static final String EMPLOYEE_SECONDNAME = "employeeSecondName";
  public static final String EMPLOYEE_SURNAME = "employeeSurName";
  
  /**
   * The column names are written literally here rather than through the constants above, so both
   * must stay identical for the ContentValues keys to match.
   */
  public static final String CREATE_TABLE = "CREATE TABLE Employee (_id INTEGER PRIMARY KEY AUTOINCREMENT, employeeID VARCHAR(50), employeeName VARCHAR(255), employeeSecondName VARCHAR(255) , employeeSurName VARCHAR(255));";
  public static final String DROP_TABLE = "DROP TABLE IF EXISTS Employee";



  public EmployeeDAO(Context context)
  {
    super(context);
  }

  /**
   * Returns the new _id, or -1 if the insert fails.
   */
  public Long AddEmployee(Employee e)
  {
    ContentValues cv = new ContentValues();
    cv.put(EMPLOYEE_ID, e.getEmployeeID());
    cv.put(EMPLOYEE_NAME, e.getEmployeeName());
    cv.put(EMPLOYEE_SECONDNAME, e.getEmployeeSecondName());
    cv.put(EMPLOYEE_SURNAME, e.getEmployeeSurName());
    return getWritableDatabase().insert(TABLE_NAME, null, cv);
  }

    /**
     * Deletes by the local primary key _id, not by employeeID, and returns 0 or 1.
     */
    public int DeleteEmployee(int id) {
        return getReadableDatabase().delete(TABLE_NAME, ID + "=?", new String[] {String.valueOf(id)});
    }
    
    /**
     * The row is located by e.getId(), the local _id, while employeeID is just one of the
     * overwritten values; the result is the number of rows updated.
     */
    public int UpdateEmployee(Employee e) {
        ContentValues cv = new ContentValues();
        cv.put(EMPLOYEE_ID, e.getEmployeeID());
        cv.put(EMPLOYEE_NAME, e.getEmployeeName());
        cv.put(EMPLOYEE_SECONDNAME, e.getEmployeeSecondName());
        cv.put(EMPLOYEE_SURNAME, e.getEmployeeSurName());
        return getWritableDatabase().update(TABLE_NAME, cv, ID + "=?", new String[] {String.valueOf(e.getId())});
    }
    
    /**
     * _id is narrowed from long to int; the other four columns are read as strings in table order.
     */
    public List<Employee> getAllEmployee() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + ";", null);
        List<Employee> listEmployee = new ArrayList();
        
        Employee employee;
        while (cursor.moveToNext()) {
            employee = new Employee((int) cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
            listEmployee.add(employee);
        }
        Log.e("listEmployee"," "+listEmployee.size());
        cursor.close();
        return listEmployee;
    }
    
    /**
     * employeeID carries no UNIQUE constraint, so several rows may match; only the first row the
     * cursor returns is used. Returns null when nothing matches.
     */
    public Employee FindEmployee(String employee_id) {
        Employee employee = null;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Employee WHERE employeeID=?;", new String[] { employee_id });
        if (cursor.moveToNext())
        {
            employee = new Employee((int) cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));

        }
        cursor.close();
        return employee;
    }
    
    /**
     * Counts by loading every row and calling getCount; an empty table yields 0.
     */
    public int getEmployeeCount() {
    String countQuery = "SELECT  * FROM " + TABLE_NAME;
    
    // On exécute la requête
    Cursor cursor = getReadableDatabase().rawQuery(countQuery, null);
    
    // On récupère le nombre de lignes
    int count = cursor.getCount();
    
    // On ferme le curseur pour libérer la mémoire
    cursor.close();
    
    // On retourne le résultat
    return count;
    }     
 
}
