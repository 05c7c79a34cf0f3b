package ncase.query;

import java.sql.SQLException;

// This class gets thrown when you try to create an existing table.
public class SQLTableExistsException extends SQLException {
  public SQLTableExistsException(String msg) {
    super("SQLTableExists:"+msg);
  }
}
