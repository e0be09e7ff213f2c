/*
 * Logging callbacks for connection-tagged lines, plain lines and errors.
 */
package com.garrarix.jbdb;

interface JbdbLogger
  {
    public void logConnectionLine (int connectionId, String message);

    public void logLine (String message);

    public void logError (String message);
  }
