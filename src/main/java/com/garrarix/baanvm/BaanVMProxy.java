/*
 * Runs the Java side of a length-prefixed binary protocol with a Baan process, over a local socket
 * or standard in and out. main parses options, then the singleton reads commands in
 * handleMessages: putBucket stores incoming buckets in per-queue lists and notifies
 * QueueListenerDaemon, addQueue and removeQueue manage those lists, and
 * startDispatchMethodListener attaches a DispatchMethodListener to a queue. Outgoing putBucket,
 * installListener and logMessage frames are written to m_os while holding its lock, so frames from
 * different threads do not interleave. getBucketFromQueue lets consumers take the buckets that
 * handleMessages stored.
 */
package com.garrarix.baanvm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

class BaanVMProxy {
    private DataInputStream m_is;
    private DataOutputStream m_os;
    /**
     * Maps Integer queue ids to LinkedLists of Buckets waiting to be taken; Hashtable methods are
     * synchronized, and each list is also locked while it is changed.
     */
    private Hashtable m_queues = null;

    /**
     * Written as the first frame on the output stream during initialize.
     */
    private static final String s_version = "1.0";
    /**
     * Set only by the -socket option in main; if still null when the instance is built, standard
     * in and out carry the protocol.
     */
    private static Socket s_socket = null;
    /**
     * Enabled by -debug; gates DebugTrace output to standard error.
     */
    private static boolean s_debugTrace = false;
    /**
     * Enabled by -dbgjvmi; while false, LogMessage drops severity 0 messages.
     */
    private static boolean s_dbgjvmi = false;
    private static boolean s_isJVMI2 = false;
    private static BaanVMProxy s_instance = null; 
    private static Level TraceLevel = Level.SEVERE; // Precondition: TraceLevel in (Level.SEVERE, Level.WARNING, Level.INFO, Level.ALL)

    /**
     * Fast path without locking; only when no instance exists does createInstance take the class
     * lock and check again before constructing.
     */
    public static BaanVMProxy instance() {
        if (s_instance != null)
            return s_instance;
        else
            return createInstance();
    }

    private static synchronized BaanVMProxy createInstance() {
        if (s_instance == null)
            s_instance = new BaanVMProxy();
        return s_instance;
    }

    public static boolean isJVMI2() {
        return s_isJVMI2;
    }

    public static void DebugTrace(String e) {
        if (s_debugTrace)
      	  System.err.println(e);
    }

    /**
     * Constructing binds the streams and writes the version frame at once, so options such as
     * -socket must already be parsed before the first instance() call, as main does.
     */
    public BaanVMProxy() {
        initialize();
    }

    /**
     * Any failure while wrapping streams, redirecting System.out or writing the version is traced
     * and then swallowed by the outer catch, so construction continues; m_os stays null if the
     * failure came before it was assigned, which LogMessage checks before writing.
     */
    private void initialize() {
        try {
            m_queues = new Hashtable();
            InputStream is = null;
            OutputStream os = null;

            if (s_socket == null) {
                // No socket given: communicate over standard in and standard out
                is = System.in;
                os = System.out;
            }
            else {
                // Socket given on the command line
                is = s_socket.getInputStream();
                os = s_socket.getOutputStream();
            }

            // To improve tcp performance wrap streams
            BufferedInputStream bis = new BufferedInputStream(is);
            m_is = new DataInputStream(bis);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(os);
                m_os = new DataOutputStream(bos);
                try {
                    // Redirect all System.out traffic to System.err, so it does not mix with the protocol stream.
                    System.setOut(System.err);
                }
                catch(SecurityException e) {
                    DebugTrace("BaanVMProxy::initialize() caught '"+e+"'");
                    throw e;
                }

                // The version string is the first frame the peer receives; flush pushes it out of
                // the buffer immediately.
                writeString(s_version);
                m_os.flush();
            }
            catch(Exception e) {
                DebugTrace("BaanVMProxy::initialize() caught '"+e+"'");
                throw e;
            }
            catch(Throwable t) {
                DebugTrace("BaanVMProxy::initialize() caught '"+t+"'");
                throw t;
            }
        }
        catch(Throwable t) {
            // Errors are already traced in the inner catch clauses; initialization continues.
        }

        // Applies the -tracelevel choice to the handler that AppLogger installs on the root
        // logger; its publish drops records below this level.
        AppLogger.instance().setLevel(TraceLevel);
    }

    /**
     * DataInputStream.read may return fewer bytes than asked, so reading loops until exactly size
     * bytes are filled; a negative count means the stream ended early and raises EOFException.
     * With size 0 one zero-length read is made and the loop ends.
     */
    private void readBytes(byte []data, int size) throws IOException {
        int totalRead = 0;
        do {
            int bytesRead = this.m_is.read(data, totalRead, size-totalRead);
            if (bytesRead < 0) {
                throw new EOFException();
            }
            totalRead += bytesRead;
        } while (totalRead < size);
    }

    private String readString(int size) throws IOException {
        byte []bytes = new byte[size];
        readBytes(bytes, size);
        // Decoded with the platform default charset, unlike bucket headers, which are read as
        // UTF-8.
        return new String(bytes);
    }

    /**
     * A command frame is a 4-byte big-endian length followed by that many bytes, for example 9 and
     * then the nine bytes of putBucket.
     */
    private String readCommand() throws IOException {
        int size = this.m_is.readInt();
        return readString(size);
    }

    private int readQueueId() throws IOException {
        return this.m_is.readInt();
    }

    /**
     * Wire layout after the queue id: header length, data length, header bytes, data bytes; a
     * header length of zero or less gives an empty header rather than null.
     */
    private Bucket readBucket() throws IOException{
        int headerSize = this.m_is.readInt();
        int bucketSize = this.m_is.readInt();
        String header = null;
        if(headerSize > 0) {
            byte[] headerBytes = new byte[headerSize];
            readBytes(headerBytes, headerSize);
            header = new String(headerBytes, "UTF8");
        }
        else{
            header = new String();
        }
        byte[] bucketBytes = new byte[bucketSize];
        readBytes(bucketBytes, bucketSize);
        return new Bucket(bucketBytes, header);
    }

    /**
     * Encoded as UTF-8 and prefixed with the byte count, not the character count, so non-ASCII
     * text has a longer prefix than its length.
     */
    private void writeString(String cmd) throws IOException {
        byte bytes[] = cmd.getBytes("UTF8");
        m_os.writeInt(bytes.length);
        m_os.write(bytes);
    }

    private void writeCommand(String cmd) throws IOException {
        writeString(cmd);
    }

    /**
     * Adding an id that already exists replaces its list, discarding any buckets still waiting in
     * it.
     */
    private void addQueue(int queueId) {
        Integer key = new Integer(queueId);
        LinkedList queue = new LinkedList();
        m_queues.put(key, queue);
    }

    /**
     * For an id never added the lookup yields null and synchronized throws NullPointerException,
     * which handleMessages catches, logs and then leaves its loop.
     */
    private void linkBucketToQueue(int queueId, Bucket bucket) {
        Integer key = new Integer(queueId);
        LinkedList queue = (LinkedList)(m_queues.get(key));
        synchronized(queue) {
            queue.add(bucket);
        }
    }

    private boolean queueExists(int queueId)
    {
        Integer key = new Integer(queueId);
        return m_queues.containsKey(key);
    }

    /**
     * Besides dropping the list and its waiting buckets, asks QueueListenerDaemon to stop the
     * listener for that id.
     */
    private void removeQueue(int queueId) {
        Integer key = new Integer(queueId);
        m_queues.remove(key);
        QueueListenerDaemon.stopListener(queueId);
    }

    /**
     * Works on a clone so m_queues is emptied first and the listeners are then stopped from the
     * snapshot of ids.
     */
    private void removeAllQueues() {
        Hashtable queues = (Hashtable)(m_queues.clone());
        m_queues.clear();
        for (Enumeration keys = queues.keys() ; keys.hasMoreElements() ;) {
            QueueListenerDaemon.stopListener((Integer)keys.nextElement());
        }
        queues.clear();
    }

    /**
     * Takes the first bucket of a queue and copies its header and data into the given bucket.
     *
     * @param queueId id of the queue to read from
     * @param bucket bucket that receives the header and data
     * @return 1 if a bucket was taken, 0 if the taken bucket has no data, -2 if the queue id does not exist,
     * -4 if the queue is empty
     */
    public int getBucketFromQueue(int queueId, Bucket bucket) {
        // Example: with queue 5 holding two buckets, the first call copies the older one into
        // bucket and returns 1, the second copies the next, and the third returns -4 and leaves
        // bucket unchanged.
        int result = 1;
        if(queueExists(queueId)){
            Bucket bufBucket = null;
            Integer key = new Integer(queueId);
            LinkedList queue = (LinkedList)(m_queues.get(key));
            // Checked again because handleMessages may remove the queue on its own thread between
            // queueExists and this get.
            if( queue == null ){
                DebugTrace("BaanVMProxy::getBucketFromQueue(): queue == NULL");
                result = -2;
            }else{
                // Only the removal is locked; copying into bucket happens outside the lock, since
                // the taken bucket is no longer reachable from the list.
                synchronized(queue) {
                    if (queue.size() != 0) {
                        bufBucket = (Bucket)queue.removeFirst();
                    }
                }
                if ( bufBucket == null) {
                    bufBucket = null; //Close a Bucket
                    result = -4;
                }else{
                    bucket.setHeader(bufBucket.getHeader());
                    bucket.setBucket(bufBucket.getBucket());
                    bufBucket = null; //Close a Bucket
                    // A bucket whose data is null is still removed from the queue, but the call
                    // returns 0 instead of 1.
                    if(bucket.getBucket() == null)
                        result = 0;
                }
            }
        }else{ // Queue does not exist
            result = -2;
        }
        return result;
    }

    /**
     * Writes a bucket to the given queue on the other side of the stream.
     *
     * @param queueId id of the queue to write to
     * @param bucket bucket to send
     * @return 0 if success, -1 if an IOException occurred, -2 if the queue id does not exist
     */
    public int putBucketInQueue(int queueId, Bucket bucket) {
        int result = 0;
        // Only queues announced by the peer through addQueue can be written to; other ids return
        // -2 without writing.
        if(queueExists(queueId)) {
            byte []bytes = bucket.getBucket();
            // A null header is sent as a single zero byte, so its header length on the wire is 1,
            // while an empty header string gives length 0.
            byte[] headerBytes = {0};
            String h = bucket.getHeader();
            if(h != null) {
                try {
                    headerBytes = h.getBytes("UTF8");
                } catch(UnsupportedEncodingException e) {
                    // Falls back to the default charset if UTF8 is reported as unsupported.
                    headerBytes = h.getBytes();
                }
            }
            try {
                // The whole frame, from command through queue id, both lengths, header and data,
                // is written under the m_os lock so concurrent senders cannot interleave frames.
                synchronized (m_os) {
                    writeCommand("putBucket"); // Command
                    m_os.writeInt(queueId);
                    m_os.writeInt(headerBytes.length);
                    m_os.writeInt(bytes.length);
                    m_os.write(headerBytes);
                    m_os.write(bytes);
                    m_os.flush();
                }
            } catch (IOException e) {
                DebugTrace("BaanVMProxy::putBucketInQueue('"+queueId+"', ...)"+" caught '"+e+"'");
                result = -1;
            }
        } else {
            result = -2; // Invalid queue id or semantically uninitialized queue id.
        }
        return result;
    }

    /**
     * Asks the peer to install a listener for the queue; returns 0 on success, -1 on a write
     * failure, or -2 for an id not added by the peer.
     */
    public int installListenerOnQueue(int queueId) {
        int result = 0;
        if(queueExists(queueId)) {
            try {
                synchronized(m_os){
                    writeCommand("installListener");
                    m_os.writeInt(queueId);
                    m_os.flush();
                }
            } catch(IOException e) {
                DebugTrace("BaanVMProxy::installListenerOnQueue('"+queueId+"') caught '"+e+"'");
                result = -1; // Could not write the command to the stream.
            }
        } else {
            result = -2; // Invalid queue id or semantically uninitialized queue id.
        }
        return result;
    }

    public void LogMessage(String sMessage, int severity) {
        // Example: without -dbgjvmi, LogMessage(msg, 0) writes nothing, while any non-zero
        // severity is sent.
        if (severity != 0 || s_dbgjvmi) { // Suppress severity 0 messages when dbgjvmi==false
            // m_os is null when initialize failed before the output stream was wrapped; messages
            // are then dropped without notice.
            if (this.m_os != null) {
                try {
                    synchronized (m_os) {
                        writeCommand("logMessage");	// Command
                        m_os.writeInt(severity);
                        writeString(sMessage + "\n" + "\0"); // Message is sent with a trailing newline and '\0'
                        m_os.flush();
                    }
                }
                catch(IOException e) {
                    DebugTrace("BaanVMProxy::LogMessage('"+sMessage+"', '"+severity+"') caught '"+e+"'");
                }
            }
        }
    }

    /**
     * Reads commands until one is not handled in the loop: stop clears all queues and their
     * listeners and returns, and any other name is logged at severity 1 before returning. An
     * IOException, including EOF when the peer closes the stream, ends with only a debug trace;
     * other exceptions and errors are also sent to the peer as log messages.
     */
    public void handleMessages() {
        try {
            String command;
            while(true) {
                command = readCommand();
                if(command.equals("putBucket")) {
                    int queueId = readQueueId();
                    Bucket bucket = readBucket();
                    linkBucketToQueue(queueId, bucket);
                    // The bucket is stored before the event is dispatched, so it is already in the
                    // queue when QueueListenerDaemon is notified.
                    QueueListenerDaemon.dispatchQueueEvent(queueId);
                }
                else if(command.equals("addQueue")) {
                    addQueue(readQueueId());
                }
                else if(command.equals("removeQueue")) {
                    removeQueue(readQueueId());
                }
                else if(command.equals("startDispatchMethodListener")) {
                    // DispatchMethodListener.start rethrows failures, which reach the catch
                    // clauses below and end the loop.
                    DispatchMethodListener.start(readQueueId());
                }
                else
                    break;
            }
            if(command.equals("stop")) {
                removeAllQueues();
                return;
            }
            else {
                LogMessage("BaanVMProxy (bjvmi.jar): command '"+command+"' not recognized, exiting.", 1);
                return;
            }
        } catch (IOException e) {
            DebugTrace("BaanVMProxy::handleMessages() caught '"+e+"'");
            // Be silent when the end of the stream has been reached.
        } catch (Exception e) {
            DebugTrace("BaanVMProxy::handleMessages() caught '"+e+"'");
            LogMessage("BaanVMProxy::handleMessages() caught '"+e+"'", 1);
        } catch (Throwable t) {
            DebugTrace("BaanVMProxy::handleMessages() caught '"+t+"'");
            LogMessage("BaanVMProxy::handleMessages() caught '"+t+"'", 1);
        }
    }

    /**
     * Options are handled in order: -dbgjvmi and -debug take no value, while -tracelevel and
     * -socket consume the next argument; unknown arguments are reported on standard error and
     * skipped.
     */
    public static void main(String[] args) {
        // Parse command line args
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-dbgjvmi")) {
                s_dbgjvmi = true;
                DebugTrace("BaanVMProxy::main(): -dbgjvmi option");
            } else {
                // debug
                if (args[i].equals("-debug")) {
                    s_debugTrace = true;
                    DebugTrace("BaanVMProxy::main(): -debug option");
                } else if (args[i].equals("-tracelevel")) {
                    i++;
                    // A missing value or a non-numeric one makes main throw here before any
                    // message handling.
                    int level = Integer.parseInt(args[i]);

                    DebugTrace("BaanVMProxy::main(): -tracelevel " + args[i] + " option");
                    // 0 gives SEVERE, 1 WARNING, 2 INFO and 3 or more ALL; a negative value keeps
                    // the current level, SEVERE by default.
                    if (level == 0) {
                        TraceLevel = Level.SEVERE;
                    }
                    if (level == 1) {
                        TraceLevel = Level.WARNING;
                    }
                    if (level == 2) {
                        TraceLevel = Level.INFO;
                    }
                    if (level >= 3) {
                        TraceLevel = Level.ALL;
                    }
                }
                // socket
                else if (args[i].equals("-socket")) {
                    i++;
                    DebugTrace("BaanVMProxy::main(): -socket " + args[i] + " option");
                    try {
                        // Connects to the given port on the local host, for example -socket 7000;
                        // TCP_NODELAY sends small protocol frames without waiting to coalesce
                        // them. A failure here ends main without handling messages.
                        s_socket = new Socket(InetAddress.getLocalHost(), Integer.parseInt(args[i]));
                        s_socket.setTcpNoDelay(true);
                    } catch (UnknownHostException e) {
                        System.err.println("BaanVMProxy::main(): InetAddress.getLocalHost() failed: " + e.getMessage());
                        return;
                    } catch (IOException e) {
                        System.err.println("BaanVMProxy::main(): Socket creation failed: " + e.getMessage());
                        return;
                    }
                    DebugTrace("BaanVMProxy::main(): -socket option created Socket '" + s_socket + "'");
                }
                // default
                else {
                    System.err.println("BaanVMProxy::main(): Illegal argument '" + args[i] + "' (ignored)");
                }
            }
        }

        // Set before the singleton is built; handleMessages then blocks this thread until stop, an
        // unhandled command or the end of the stream.
        s_isJVMI2 = true;
        DebugTrace("BaanVMProxy::main()");
        BaanVMProxy.instance().handleMessages();
        DebugTrace("BaanVMProxy exit");

    }
}
