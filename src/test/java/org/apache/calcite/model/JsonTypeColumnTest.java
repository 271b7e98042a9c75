/*
 * Builds inline Calcite models whose one schema declares user types and a two-column view, then
 * checks that a well-formed model answers a query and that a nameless type stops the connection.
 */
package org.apache.calcite.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/** A Calcite model with "types" and "columns" loads through JsonType and JsonColumn. */
public class JsonTypeColumnTest {

  /**
   * The caller's text goes inside the schema's types array as is, so it is one or more objects
   * separated by commas; columns A and B name the two values of values (1, 2).
   */
  private static String model(String types) {
    return "jdbc:calcite:model=inline:{version: '1.0', defaultSchema: 'S', schemas: [{name: 'S', types: ["
        + types + "], tables: [{name: 'V', type: 'view', sql: 'values (1, 2)', columns: [{name: 'A'}, {name: 'B'}]}]}]}";
  }

  @Test public void modelWithTypesAndColumnsAnswers() throws Exception {
    String types = "{name: 'MYINT', type: 'INTEGER'}, {name: 'PAIR', attributes: [{name: 'X', type: 'INTEGER'}]}";
    try (Connection c = DriverManager.getConnection(model(types))) {
      ResultSet r = c.createStatement().executeQuery("select * from S.V");
      assertTrue(r.next());
      assertEquals(1, r.getInt(1));
      assertEquals(2, r.getInt(2));
    }
  }

  @Test public void typeWithoutNameIsRefused() {
    try (Connection c = DriverManager.getConnection(model("{type: 'INTEGER'}"))) {
      // fail raises an AssertionError, not a SQLException, so it escapes the catch and fails the
      // test.
      fail("a type without a name must be refused");
    } catch (SQLException e) {
      assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("name"));
    }
  }
}
