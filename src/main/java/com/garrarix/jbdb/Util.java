/*
 * Static helpers for a cached environment-variable lookup and for turning exception chains into
 * one message or an SQLException. Cause handling is switched off when the runtime lacks
 * Throwable.getCause.
 */
package com.garrarix.jbdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

class Util
  {
    private static final Hashtable _EnvVarCache = new Hashtable();
    private static final boolean _CauseSupported =
        checkIfCauseSupported();

    /**
     * On a runtime without getCause the call raises NoSuchMethodError, which marks chained causes
     * as unsupported.
     */
    private static boolean checkIfCauseSupported()
      {
        boolean result = true;

        try { new Exception().getCause(); }
        catch (NoSuchMethodError e) { result = false; }

        return result;
      }

    /**
     * Each variable is read once and cached for the life of the process; an unset variable is
     * cached and returned as an empty string, never null.
     */
    public static String getenv (String envVar) throws IOException
      {
        // Unlocked fast path, relying on Hashtable's synchronized methods; a miss falls through to
        // the locked block, which checks again before filling.
        if (_EnvVarCache.containsKey (envVar))
            return (String) _EnvVarCache.get (envVar);

        synchronized (_EnvVarCache)
          {
            if (_EnvVarCache.containsKey (envVar)) // recheck needed because during locking
                return (String) _EnvVarCache.get (envVar); // it could be added by another thread
            else
              {
              Object value = System.getenv (envVar);
              if (value == null) value = ""; // use "" instead of null
              _EnvVarCache.put (envVar, value);
              return value.toString();
            }
          }
      }

    /**
     * Joins the non-null messages along the cause chain with "; ". For example, a wrapper "a"
     * caused by "b" gives "a; b".
     */
    public static String GetCompleteMessage (Throwable e)
      {
        if (_CauseSupported)
          {
            StringBuffer mb = new StringBuffer();
            String affix = "";
            while (e != null)
              {
                String s = e.getMessage();
                if (s != null)
                  {
                    mb.append (affix);
                    mb.append (s);
                    affix = "; ";
                  }
                e = e.getCause();
              }

            return mb.toString();
          }
        else
            return e.getMessage();
      }

    /**
     * Appends the chained message to the given one and keeps e as the cause when supported. For
     * example, "open failed" with an IOException "x" gives "open failed; x".
     */
    public static SQLException ToSQLException (String message, Throwable e)
      {
        String e_message = GetCompleteMessage (e);
        if (e_message.length() > 0)
            message += "; " + e_message;
        SQLException result = new SQLException (message);
        if (_CauseSupported)
            result.initCause (e);
        return result;
      }
  }
