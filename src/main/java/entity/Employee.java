package entity;

/**
 * One employee of the local base: the local _id, the matricule (employeeID) and the three parts of
 * the name.
 */
public class Employee {

    private int id;
    private String employeeID;
    private String employeeName;
    private String employeeSecondName;
    private String employeeSurName;

    public Employee(int id, String employeeID, String employeeName, String employeeSecondName, String employeeSurName) {
        this.id = id;
        this.employeeID = employeeID;
        this.employeeName = employeeName;
        this.employeeSecondName = employeeSecondName;
        this.employeeSurName = employeeSurName;
    }

    public int getId() {
        return id;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmployeeSecondName() {
        return employeeSecondName;
    }

    public String getEmployeeSurName() {
        return employeeSurName;
    }

    /**
     * Name, second name and surname joined by single spaces; empty or null parts are left out.
     */
    public String getEmployeeFullName() {
        StringBuilder fullName = new StringBuilder();
        for (String part : new String[]{employeeName, employeeSecondName, employeeSurName}) {
            if (part != null && !part.trim().isEmpty()) {
                if (fullName.length() > 0) {
                    fullName.append(' ');
                }
                fullName.append(part.trim());
            }
        }
        return fullName.toString();
    }
}
