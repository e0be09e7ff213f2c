/*
 * Client-side handle for one SQL statement run on a server through a JbdbConnection's
 * request/response protocol. Each server call writes a one-letter request name and the server-side
 * statement number, then flushes. It then checks that the reply echoes the same letter, reads an
 * optional SQL error and then the end of the response. prepare must succeed before execute, fetch,
 * breek or a metadata request, since each of these sends the number prepare received, and close
 * and destroy give that number back. Rows arrive in batches held in a buffer whose head is the
 * current row, and column and parameter descriptions are cached per prepared SQL.
 */
package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class JbdbStatement implements SQLCommand.EntryPoint
  {
    /**
     * Must be set, by the session constructor or jbdb1SetSession, before prepare, which sends the
     * session's number.
     */
    private JbdbSession _session = null;
    private JbdbConnection _connection = null;

    /**
     * Local identifier used to unlink this object from the database singleton and its session;
     * distinct from the server-side _nr.
     */
    private final int _id;
    private boolean _isPrepared = false;
    /**
     * Server-side statement number from the last successful prepare; only meaningful while
     * _isPrepared is true.
     */
    private int _nr;
    /**
     * Any negative value is sent as an absent time-out by execute.
     */
    private int _timeOut = -1; // no time out

    /**
     * Buffered rows: index 0 is the current row returned by getCurrentRow, and later entries are
     * rows fetch has not reached yet.
     */
    private final List _fetchedRows = new LinkedList();
    /**
     * Taken from the server's reply to a fetch request; once true, fetch stops asking the server
     * for more rows.
     */
    private boolean _allRowsFetched = false;
    /**
     * Maps a parameter index (Integer) to its text value; a null value is kept and sent as '-' by
     * execute.
     */
    private final Map _parameterValues = new HashMap();
    private SQLException _error = null; // error from fetching buffer;
                                        // error is only returned to caller when all fetched rows are consumed
    private Metadata _metadata = null;

    /**
     * Leaves _session null, so jbdb1SetSession must be called before prepare.
     */
    public JbdbStatement (JbdbConnection connection, int id)
      { _connection = connection; _id = id; }

    public void jbdb1SetSession (JbdbSession session)
      { _session = session; }

    public JbdbStatement (JbdbSession session, int id)
      {
        _session = session;
        _connection = session.getConnection();
        _id = id;
      }

    public void prepare (String sql) throws SQLException, IOException
      {
        // free up eventually existing old statement for reuse
        close();
        _metadata = null;
        // Bound parameters belong to the previous SQL too.
        _parameterValues.clear();

        // Request is 'P', the session number, a comma and the SQL text; the reply must echo 'P'.
        _connection.sendRequestName('P');
        _connection.sendInt(_session.getNr());
        _connection.sendComma();
        _connection.sendString(sql);

        _connection.sendEndOfRequest();
        _connection.flush();
        _connection.receiveCheckByte('P');

        // The new statement number is read only when no error is reported; otherwise the statement
        // stays unprepared, because close above cleared the flag.
        if (_connection.receiveSQLException() == null)
              markPrepared(_connection.receiveTypedInt());

        _connection.receiveEndOfResponse();
      }

    public void markPrepared (int nr)
      { _isPrepared = true; _nr = nr; }

    public int getId()
      { return _id; }

    public JbdbSession getSession()
      { return _session; }

    /**
     * A negative maxRows sends no row limit.
     */
    public void execute (int maxRows) throws SQLException, IOException
      {
        checkPrepared();

        _connection.sendRequestName('E');
        _connection.sendInt(_nr);
        _connection.sendComma();

        // Entries go out in HashMap order, not sorted by index; each carries its own index, then
        // '+' and the text, or '-' for a null binding.
        for (Iterator i = _parameterValues.entrySet().iterator(); i.hasNext();)
          {
            Map.Entry entry = (Map.Entry) i.next();
            int index = ((Integer) entry.getKey()).intValue();
            String value = (String) entry.getValue();
            _connection.sendListItem();
            _connection.sendInt(index);
            _connection.sendComma();
            if (value != null)
              {
                _connection.sendByte('+');
                _connection.sendString(value);
              }
            else
                _connection.sendByte('-');
          }
        _connection.sendEmptyList(); // end index values list

        _connection.sendComma();
        // Optional values are written as '+' followed by the value, or '-' when absent; the row
        // limit and the time-out both use this form.
        if (maxRows >= 0)
          {
            _connection.sendByte('+');
            _connection.sendInt(maxRows);
          }
        else
            _connection.sendByte('-');

        _connection.sendComma();
        if (_timeOut >= 0)
          {
            _connection.sendByte('+');
            _connection.sendInt(_timeOut);
          }
        else
            _connection.sendByte('-');

        _connection.sendEndOfRequest();
        _connection.flush();
        _connection.receiveCheckByte('E');

        if (_connection.receiveSQLException() == null)
          { }

        _connection.receiveEndOfResponse();
      }

    /**
     * Statements on the same connection return the same object, so their request/response
     * exchanges can be serialized on one lock.
     */
    public Object getSynchronizationObject()
      { return _connection; }

    public void close() throws SQLException, IOException
      {
        // Only a prepared statement holds a server-side number to release, and clearing the flag
        // afterwards makes a repeated close send nothing.
        if (_connection != null && _isPrepared)
          {
            _connection.sendRequestName('C');
            _connection.sendInt(_nr);
            _connection.sendEndOfRequest();
            _connection.flush();
            _connection.receiveCheckByte('C');

            if (_connection.receiveSQLException() == null)
              { }

            _connection.receiveEndOfResponse();

            _isPrepared = false;
          }
      }

    public void destroy() throws SQLException, IOException
      {
        // Removes the statement by _id from the database-wide and session registries before the
        // server-side statement is released.
        JbdbDatabase.getSingleton().unlinkJbdbObject(_id);
        if (_session != null)
            _session.unlinkStatement (_id);
        close();
      }

    public void setTimeOut (int timeOut)
      { _timeOut = timeOut; }

    /**
     * Advances to the next row by dropping the current head and refilling from the server when
     * needed. Example: a batch of two rows gives true with row 1, then true with row 2; the third
     * call asks the server again unless the last reply said all rows were sent.
     */
    public boolean fetch() throws SQLException, IOException
      {
        if (! _fetchedRows.isEmpty())
            _fetchedRows.remove(0);

        // The server is asked only when the buffer is empty, it has not reported that all rows
        // were sent, and no saved error is waiting.
        if (_fetchedRows.isEmpty() && ! _allRowsFetched && _error == null)
            fetchToBuffer();

        // An error saved by fetchToBuffer comes out only here, after every buffered row has been
        // consumed, and is cleared so it is thrown once.
        if (_fetchedRows.isEmpty())
          {
            if (_error != null)
              {
                SQLException e = _error;
                _error = null;
                throw e;
              }
            return false;
          }

        return true;
      }

    /**
     * Reply layout: a list of rows, each a list of values, then a comma, an optional error and the
     * all-rows-fetched flag.
     */
    private void fetchToBuffer() throws SQLException, IOException
      {
        checkPrepared();
        _connection.sendRequestName('F');
        _connection.sendInt(_nr);
        _connection.sendEndOfRequest();
        _connection.flush();
        _connection.receiveCheckByte('F');

        // The outer loop reads one row per list part; the inner loop reads that row's values in
        // column order.
        while (_connection.receiveListPart())
          {
            JbdbRow row = new JbdbRow();
            while (_connection.receiveListPart())
                row.add (_connection.receiveAny());
            _fetchedRows.add (row);
          }

        _connection.receiveCheckComma();
        // After a reported error the flag stays false, so a later fetch may ask the server again
        // once the buffer is empty.
        if (_connection.receiveSQLException() == null)
            _allRowsFetched = _connection.receiveTypedBoolean();
        else
            _allRowsFetched = false;

        // An error here is kept rather than thrown, so rows already buffered can still be read;
        // fetch rethrows it after them.
        try { _connection.receiveEndOfResponse(); }
        catch (SQLException e) { _error = e; } // save the error
      }

    private void checkPrepared() throws SQLException
      {
        if (! _isPrepared)
            throw new SQLException ("function sequence error, statement not prepared", "HY010", 0);
      }

    /**
     * Throws whenever the buffer is empty, for example before the first fetch or after fetch has
     * returned false.
     */
    public JbdbRow getCurrentRow() throws SQLException
      {
        if (_fetchedRows.isEmpty())
            throw new SQLException ("no current row");

        return (JbdbRow) _fetchedRows.get(0);
      }

    public String getEntryPointDescription()
      { return "statement id " + _id; }

    /**
     * Drops the buffered rows and the all-fetched flag before sending 'B', so a later fetch goes
     * back to the server.
     */
    public void breek() throws IOException, SQLException
      {
        checkPrepared();

        _allRowsFetched = false;
        _fetchedRows.clear();

        _connection.sendRequestName('B');
        _connection.sendInt(_nr);
        _connection.sendEndOfRequest();
        _connection.flush();
        _connection.receiveCheckByte('B');

        if (_connection.receiveSQLException() == null)
          { }

        _connection.receiveEndOfResponse();
      }

    public int getNumParameters() throws IOException, SQLException
        { return getMetadata().getNumParameters(); }

    public Metadata getMetadata() throws IOException, SQLException
      {
        // Built once per prepared SQL and cached until the next prepare resets it; a failed fill
        // caches nothing.
        if (_metadata == null)
          {
            Metadata metadata = new Metadata();
            metadata.fill();
            _metadata = metadata;
          }

        return _metadata;
      }

    /**
     * Rebinding an index replaces its value. Bindings stay in the map across executions, until
     * the next prepare.
     */
    public void bindParameter (int index, String value)
      { _parameterValues.put (new Integer(index), value); }

    /**
     * Type of one statement parameter, read from the list that follows the columns in the 'D'
     * reply.
     */
    static class Parameter
      {
        private final JbdbType _type;

        public Parameter (JbdbType type)
          { _type = type; }

        public JbdbType getType()
          { return _type; }
      }

    /**
     * One result column from the 'D' reply; nullable holds one of the three constants, UNKNOWN
     * when the server sends no flag.
     */
    public class Column
      {
        public static final int NULLABLE_FALSE = 0;
        public static final int NULLABLE_TRUE = 1;
        public static final int NULLABLE_UNKNOWN = 2;

        private final String _name;
        private final JbdbType _type;
        private final int _nullable;

        public Column (String name, JbdbType type, int nullable)
          { _name = name; _type = type; _nullable = nullable; }

        public int getDepth()
          { return _type.getDepth(); }

        public String getName()
          { return _name; }

        public JbdbType getType()
          { return _type; }

        public int isNullable()
          { return _nullable; }
      }

    /**
     * Inner class: fill uses the enclosing statement's connection, number and prepared check, so
     * it describes whatever SQL is prepared at the time of the call.
     */
    class Metadata
      {
        private List _columns = new ArrayList();
        private List _parameters = new ArrayList();

        public Metadata() {}

        private void fill() throws SQLException, IOException
          {
            checkPrepared();

            _connection.sendRequestName('D');
            _connection.sendInt(_nr);
            _connection.sendEndOfRequest();
            _connection.flush();
            _connection.receiveCheckByte('D');

            // When an error is reported, neither list is read and both lists stay empty.
            if (_connection.receiveSQLException() == null)
              {
                // Each column entry is a name, a comma, a type name, a comma and an optional
                // nullable boolean.
                while (_connection.receiveListPart())
                  {
                    String name = _connection.receiveTypedString();
                    _connection.receiveCheckComma();
                    JbdbType type = _connection.receiveTypeName();
                    _connection.receiveCheckComma();
                    int nullable = Column.NULLABLE_UNKNOWN;
                    if (_connection.receiveOptional())
                      nullable = _connection.receiveTypedBoolean() ? Column.NULLABLE_TRUE
                                                                   : Column.NULLABLE_FALSE;
                    _columns.add(new Column(name, type, nullable));
                  }
                // A comma separates the column list from the parameter list, whose entries are
                // bare type names.
                _connection.receiveCheckComma();

                while (_connection.receiveListPart())
                  {
                    JbdbType type = _connection.receiveTypeName();
                    _parameters.add (new Parameter(type));
                  }
              }

            _connection.receiveEndOfResponse();
          }

        public int getNumParameters()
          { return _parameters.size(); }

        /**
         * The index is zero-based in the reply's order; an index out of range makes ArrayList
         * throw IndexOutOfBoundsException.
         */
        public Parameter getParameter (int index)
          { return (Parameter) _parameters.get (index); }

        public int getNumResultColumns()
          { return _columns.size(); }

        public Column getColumn (int index)
          { return (Column) _columns.get (index); }
      }
  }
