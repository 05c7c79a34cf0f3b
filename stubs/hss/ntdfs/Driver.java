// Small working replacement for the proprietary HSS CRIS JDBC driver (jdbc:ntdfs): it hands
// the SQL on to MariaDB (through the MySQL driver) and keeps there, as its schema, the CRIS
// tables that the program reads. jdbc:ntdfs:host[:port][/database] opens
// jdbc:mysql://host[:port]/database, database "cris" when none is named.
package hss.ntdfs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:ntdfs:";
    private static final Logger log = Logger.getLogger("hss.ntdfs");

    /** The CRIS tables and the columns that the program reads. */
    static final String[] SCHEMA = {
        "patient (computer_number VARCHAR(16) PRIMARY KEY, surname VARCHAR(64), forenames VARCHAR(64),"
            + " title VARCHAR(16), dob DATE, sex VARCHAR(1), deleted VARCHAR(1) DEFAULT 'N')",
        "events (event_key INT PRIMARY KEY, computer_number VARCHAR(16), date DATE, time TIME,"
            + " ward VARCHAR(16), site VARCHAR(16), referal_source VARCHAR(16), patient_type VARCHAR(16),"
            + " request_cat VARCHAR(16), referrer VARCHAR(16), attended VARCHAR(1), booked_by VARCHAR(16),"
            + " lmp_date DATE, date_on_wl DATE, book_mode VARCHAR(16), date_booked DATE, request_date DATE,"
            + " at_no VARCHAR(16), booking_type VARCHAR(16), actioned_by VARCHAR(16), creation_date DATE,"
            + " creation_time TIME, mutation_date DATE, mutation_time TIME, deleted VARCHAR(1) DEFAULT 'N')",
        "exams (exam_key INT PRIMARY KEY, event_key INT, examination VARCHAR(16), room VARCHAR(16),"
            + " radiologist VARCHAR(16), date DATE, start_time TIME, end_time TIME, radiographer_1 VARCHAR(16),"
            + " booked_time TIME, appt_site VARCHAR(16), appt_mins INT, booked_date DATE, order_key INT,"
            + " appt_commit VARCHAR(1), appt_printed VARCHAR(1), appt_prevdate DATE, appt_prevtime TIME,"
            + " status VARCHAR(16), accession VARCHAR(16), creation_date DATE, creation_time TIME,"
            + " deleted VARCHAR(1) DEFAULT 'N')",
        "status (event_key INT, status_code VARCHAR(16), current VARCHAR(1))",
        "examcd (code VARCHAR(16) PRIMARY KEY, name VARCHAR(64), modality VARCHAR(16))",
        "statuscd (code VARCHAR(16) PRIMARY KEY, category VARCHAR(16), type VARCHAR(16),"
            + " short_desc VARCHAR(32), long_desc VARCHAR(128), `order` VARCHAR(16))",
        "gp (gmc_code VARCHAR(16) PRIMARY KEY, name VARCHAR(64))",
        "sites (code VARCHAR(16) PRIMARY KEY, name VARCHAR(64), image_number INT, image_date DATE)",
        "avdata (`KEY` INT PRIMARY KEY, FOREIGN_TABLE VARCHAR(16), FOREIGN_KEY INT, DELETED VARCHAR(1) DEFAULT 'N')",
        "alarm (computer_number VARCHAR(16), alarm_code VARCHAR(16), severity INT, text_1 VARCHAR(128),"
            + " text_2 VARCHAR(128))"
    };

    static {
        try {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String where = url.substring(PREFIX.length());
        if (where.startsWith("//"))
            where = where.substring(2);
        if (where.indexOf('/') < 0)
            where += "/cris";
        try {
            // Connecting needs the MySQL driver class on the class path, unlike the real driver;
            // without it connect fails with an SQLException.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e) {
            throw new SQLException("ntdfs: no MySQL driver for MariaDB");
        }
        log.info("ntdfs " + url + " on jdbc:mysql://" + where);
        Connection c = DriverManager.getConnection("jdbc:mysql://" + where, info);
        Statement s = c.createStatement();
        // On each connection, any CRIS table that is missing is created empty, so queries find no
        // rows rather than failing, where the real driver serves the CRIS system's existing data.
        for (int i = 0; i < SCHEMA.length; i++)
            s.execute("CREATE TABLE IF NOT EXISTS " + SCHEMA[i]);
        s.close();
        return c;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() { return 1; }

    public int getMinorVersion() { return 0; }

    public boolean jdbcCompliant() { return false; }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
