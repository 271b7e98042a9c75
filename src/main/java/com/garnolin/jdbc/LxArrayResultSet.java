package com.garnolin.jdbc;

import java.sql.SQLException;

/**
 * Result set over an array's elements, one row per element: column 1 is the element's index
 * (from 1, as in java.sql.Array), column 2 the element.
 */
public class LxArrayResultSet {

  private final Object[] elements;
  private int inx;

  public LxArrayResultSet(Object[] elements) {
    this.elements = elements;
  }

  /** Steps to the next element; false past the last one. */
  public boolean next() {
    if (inx >= elements.length) {
      return false;
    }
    inx++;
    return true;
  }

  /** The index of the current element, from 1. */
  public int getInx() {
    return inx;
  }

  public Object getObject(int column) throws SQLException {
    if (inx < 1 || inx > elements.length) {
      throw new SQLException("no current row");
    }
    switch (column) {
    case 1:
      return inx;
    case 2:
      return elements[inx - 1];
    default:
      throw new SQLException("no column " + column);
    }
  }
}
