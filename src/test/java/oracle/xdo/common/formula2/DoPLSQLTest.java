/*
 * Checks that DefaultContext.doPLSQL runs SQL text on the connection given by setConnection. It
 * returns false while no connection is set. It reports whether the statement yields a result, and
 * it really changes the database. A failing statement is wrapped in an XDOException whose cause is
 * the SQLException.
 */
package oracle.xdo.common.formula2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.xdo.XDOException;
import oracle.xdo.common.formula2.impl.DefaultContext;

import org.junit.jupiter.api.Test;

class DoPLSQLTest
{
  @Test
  void runsTheGivenStatementOnTheConnection() throws Exception
  {
    DefaultContext ctx = new DefaultContext("en-US", "UTC");
    // No connection is set yet, so nothing runs and the answer is false.
    assertFalse(ctx.doPLSQL("call 1"));
    try (Connection con = DriverManager.getConnection("jdbc:h2:mem:plsql"))
    {
      con.createStatement().execute("create table t(n int)");
      ctx.setConnection(con);
      // An insert answers false, while call 1, which returns a value, answers true.
      assertFalse(ctx.doPLSQL("insert into t values(3)"));
      assertTrue(ctx.doPLSQL("call 1"));
      ResultSet rs = con.createStatement().executeQuery("select count(*), max(n) from t");
      rs.next();
      assertEquals(1, rs.getInt(1));
      assertEquals(3, rs.getInt(2));

      // A missing table makes the driver fail, and that SQLException is kept as the cause.
      XDOException e = assertThrows(XDOException.class, () -> ctx.doPLSQL("insert into nothere values(1)"));
      assertInstanceOf(SQLException.class, e.getCause());
    }
  }
}
