/*
 * Writes library log lines to standard output with a "JBDB: " prefix, connection lines with the
 * connection id added, and errors to standard error with their own prefix.
 */
package com.garrarix.jbdb;

class JbdbStdLogger implements JbdbLogger
  {
    private static final String CONN_ID = "ConnId '";
    private static final String PREFIX = "JBDB: ";
    private static final String PREFIX_ERROR = "JBDB ERROR: ";

    public void logConnectionLine (int connectionId, String message)
      { logLine (CONN_ID + connectionId + "', " + message); }

    public void logLine (String message)
      { System.out.println (PREFIX + message); }

    public void logError (String message)
      { System.err.println (PREFIX_ERROR + message); }
  }
