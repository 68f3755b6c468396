/*
 * Checks EmployeeDAO under Robolectric. Employees are added from objects whose local id of 0 gives
 * way to a generated one. They are found by the employeeID text and counted, then updated or
 * deleted by the local integer id.
 */
package DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import entity.Employee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data layer, employees: EmployeeDAO on the app's SQLite base. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTest {

    private final EmployeeDAO dao = new EmployeeDAO(RuntimeEnvironment.getApplication());

    private long add(String employeeID) {
        // Passing 0 as the local id still yields the generated ids 1, 2 and so on, as the first
        // test asserts.
        return dao.AddEmployee(new Employee(0, employeeID, "Name", "Second", "Sur"));
    }

    @Test
    public void addedEmployeesAreListedInColumnOrder() {
        assertEquals(1L, add("E1"));
        add("E2");
        Employee first = dao.getAllEmployee().get(0);
        assertEquals(1, first.getId());
        assertEquals("E1", first.getEmployeeID());
        assertEquals("Name", first.getEmployeeName());
        assertEquals("Second", first.getEmployeeSecondName());
        assertEquals("Sur", first.getEmployeeSurName());
        assertEquals(2, dao.getAllEmployee().size());
    }

    @Test
    public void findSearchesOnEmployeeIdAndCountCountsRows() {
        add("E1");
        long id = add("E2");
        // FindEmployee matches on the employeeID text (E2), not on the local id, and returns null
        // when nothing matches.
        assertEquals(id, dao.FindEmployee("E2").getId());
        assertNull(dao.FindEmployee("nobody"));
        assertEquals(2, dao.getEmployeeCount());
    }

    @Test
    public void updateAndDeleteMatchTheLocalId() {
        int id = (int) add("E1");
        // The update replaces employeeID as well, so the row is then found under E9 and no longer
        // under E1.
        assertEquals(1, dao.UpdateEmployee(new Employee(id, "E9", "New", "S", "T")));
        assertEquals("New", dao.FindEmployee("E9").getEmployeeName());
        assertEquals(1, dao.DeleteEmployee(id));
        assertEquals(0, dao.getEmployeeCount());
    }

    @Test
    public void unknownIdChangesNoRow() {
        add("E1");
        // Id 99 matches no row, so both calls report 0 changed rows and E1 stays counted.
        assertEquals(0, dao.UpdateEmployee(new Employee(99, "E9", "New", "S", "T")));
        assertEquals(0, dao.DeleteEmployee(99));
        assertEquals(1, dao.getEmployeeCount());
    }
}
