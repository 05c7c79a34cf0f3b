// Prints the tables' SQL of the upgrade wizard's CreateTables.script, which the build (pom.xml,
// install-set) writes into server/ after server/mariadb.sql: the CREATE TABLE and index statements
// that the server's start (SQLListModel.createTable) runs on the MariaDB database dicom.
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

import ncase.query.SQLListModel;

public class CreateTables {
    public static void main(String[] args) throws Exception {
        ClassLoader loader = CreateTables.class.getClassLoader();
        // A Statement that prints each executed SQL with a closing semicolon instead of running
        // it. Boolean results get false, as null cannot be unboxed for a primitive return.
        final Object statement = Proxy.newProxyInstance(loader, new Class[] { Statement.class }, (p, m, a) -> {
            if (m.getName().equals("execute")) System.out.println(a[0] + ";");
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        // Every Connection method returns that same printing statement.
        Connection c = (Connection) Proxy.newProxyInstance(loader, new Class[] { Connection.class }, (p, m, a) -> statement);
        SQLListModel tables = new SQLListModel("jdbc:mysql://127.0.0.1:3306/dicom", null);
        // Makes the printed statements apply to the dicom database.
        System.out.println("USE dicom;");
        for (int i = 0; i < SQLListModel.allTables.length; i++)
            tables.createTable(c, (String) SQLListModel.allTables[i][0], false);
    }
}
