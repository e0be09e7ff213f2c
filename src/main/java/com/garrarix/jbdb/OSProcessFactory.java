/*
 * Starts the jbdb server binary as an operating-system process for each connection, with a command
 * line built once from a set home directory or from environment variables.
 */
package com.garrarix.jbdb;

import java.io.File;
import java.io.IOException;

class OSProcessFactory implements JbdbProcessFactory
  {
    private static final String SLASH = File.separator;

    private String _jbdbHome;
    private String _jbdbCommandLine[];

    public void setHomeDirectory (String dir)
      { _jbdbHome = dir; }

    public JbdbConnection exec (int connId) throws IOException
      {
        String jbdbCommandLine[] = getJbdbCommandLine();
        return new OSProcess (connId, jbdbCommandLine);
      }

    private String[] getJbdbCommandLine() throws IOException
      {
        // Built on the first exec and reused afterwards; a home directory set after that no longer
        // changes the command line.
        if (_jbdbCommandLine == null)
          {
            // Windows is detected by a backslash separator and gets jbdb.exe; other systems get
            // the jbdb6.2 name.
            String binaryName = "jbdb" + (SLASH.equals("\\") ? ".exe" : "6.2");
            // The bin directory is found before _jbdbHome falls back to JBDBHOME, so that fallback
            // only decides the -h option.
            String binDirectory = findJbdbBinDirectory();
            String jbdbBinaryPath = binDirectory + SLASH + binaryName;

            if (_jbdbHome == null || _jbdbHome.length() == 0)
                _jbdbHome = Util.getenv ("JBDBHOME");

            // Example: with only JBDBHOME=/opt/j set, the command becomes {/opt/j/bin/jbdb6.2, -h,
            // /opt/j}.
            if (_jbdbHome == null || _jbdbHome.length() == 0) // no option '-h' needed
                _jbdbCommandLine = new String[] {jbdbBinaryPath};
            else
                _jbdbCommandLine = new String[] {jbdbBinaryPath, "-h", _jbdbHome};
          }
        return _jbdbCommandLine;
      }

    /**
     * Searched in order: set home, BSE_BIN, JBDBHOME, BSE. An empty string counts as unset, which
     * matches the empty result Util.getenv gives for a missing variable.
     */
    private String findJbdbBinDirectory() throws IOException
      {
        if (_jbdbHome != null && _jbdbHome.length() != 0)
            return _jbdbHome + SLASH + "bin";
        String bseBin = Util.getenv ("BSE_BIN");
        if (bseBin != null && bseBin.length() != 0)
            return bseBin;
        String jbdbHome = Util.getenv ("JBDBHOME");
        if (jbdbHome != null && jbdbHome.length() != 0)
            return jbdbHome + SLASH + "bin";
        String bse = Util.getenv ("BSE");
        if (bse != null && bse.length() != 0)
            return bse + SLASH + "bin";

        throw new IOException (
            "Don't know where to find jbdb binary: Neither JBDBHOME, BSE_BIN or BSE were set");
      }
  }
