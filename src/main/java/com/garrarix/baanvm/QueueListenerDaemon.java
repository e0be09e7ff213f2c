/*
 * Runs one daemon thread per queue id, which reads buckets from that queue and hands each one to
 * the IQueueListener registered for it. installListener registers the queue with Queue and starts
 * the thread, and the thread removes its own registry entry when its loop ends. When a read
 * returns -4, the thread waits up to ten seconds for a signal through setBucketSync and then reads
 * again. That signal comes from dispatchQueueEvent or stopListener. Any other negative code ends
 * the thread. The static registry methods lock on the class, and the signal flag on the daemon
 * instance.
 */
package com.garrarix.baanvm;

import java.util.Hashtable;

class QueueListenerDaemon extends Thread {
    /**
     * Registry of running daemons keyed by Integer queue id; created on the first install.
     */
    static private Hashtable listeners;
    private IQueueListener listener;
    private int queueId;
    // Set by setBucketSync, so a notify that comes before the wait is not lost.
    private boolean bucketSync;

    /**
     * The queue is registered with Queue before the duplicate check, so a second install for the
     * same id still makes that call before throwing.
     */
    static synchronized public void installListener(int aQueueId, IQueueListener aListener) throws Exception {
        QueueListenerDaemon listenerDaemon;
        int retcode;

        BaanVMProxy.DebugTrace("QueueListenerDaemon::installListener(" + aQueueId + ")");

        if ((retcode = Queue.installListener(aQueueId)) != 0) {
            throw new Exception("bvmInstallListener(" + aQueueId + ") ret=" + retcode);
        }

        if (listeners == null) {
            listeners = new Hashtable();
        }
        Integer listenerQueueId = new Integer(aQueueId);
        listenerDaemon = (QueueListenerDaemon)listeners.get(listenerQueueId);
        if (listenerDaemon == null) {
            listenerDaemon = new QueueListenerDaemon(aQueueId, aListener);
            listeners.put(listenerQueueId, listenerDaemon);
            // A daemon thread does not keep the JVM running on its own.
            listenerDaemon.setDaemon(true);
            listenerDaemon.start();
        } else {
            Queue.LogMessage("QueueListener on Queue: " + aQueueId + " already installed", 0);
            throw new Exception("QueueListener on Queue: " + aQueueId + " already installed");
        }
    }

    synchronized static private QueueListenerDaemon getListenerDaemon(int aQueueId) {
        QueueListenerDaemon listenerDaemon = null;
        if (listeners != null) {
            Integer listenerQueueId = new Integer(aQueueId);
            listenerDaemon = (QueueListenerDaemon)listeners.get(listenerQueueId);
        }
        return listenerDaemon;
    }

    synchronized static private void removeListenerDaemon(int aQueueId) {
        if (listeners != null) {
            Integer listenerQueueId = new Integer(aQueueId);
            listeners.remove(listenerQueueId);
        }
    }

    /**
     * The registry lookup holds the class lock only briefly. An id with no daemon is logged and
     * raises an exception.
     */
    static public void dispatchQueueEvent(int aQueueId) throws Exception {
        QueueListenerDaemon listenerDaemon = getListenerDaemon(aQueueId);
        BaanVMProxy.DebugTrace("Java: QueueListenerDaemon::dispatchQueueEvent(" + aQueueId + "," + listenerDaemon + ")");
        if (listenerDaemon != null) {
            listenerDaemon.setBucketSync();
        } else {
            Queue.LogMessage("QueueListenerDaemon: No QueueListener Installed on QueueId: " + aQueueId, 0);
            throw new Exception("dispatchQueueEvent: No QueueListener Installed on QueueId: " + aQueueId);
        }
    }
    public QueueListenerDaemon(int aQueueId, IQueueListener aListener) {
        BaanVMProxy.DebugTrace("Java: QueueListenerDaemon::QueueListenerDaemon(" + aQueueId + "," + aListener + ")");
        queueId = aQueueId;
        listener = aListener;
    }

    /**
     * The priority is raised after the thread has started, to one below the maximum.
     */
    public void start() {
        super.start();
        this.setPriority(MAX_PRIORITY - 1);
    }

    public void run() {
        int retcode = 0;
        Bucket bucket;
        try {
            while (true) {
                bucket = new Bucket();
                retcode = Queue.getBucket(queueId, bucket);
                // A positive size with no data is replaced by the string "null", so the listener
                // never receives a bucket without content in that case.
                if (retcode > 0 && bucket.getBucket() == null) {
                    Queue.LogMessage("Received NULL Bucket, while expecting bucket of size: " + retcode, 0);
                    bucket.setBucket("null");
                }
                if (retcode >= 0) {
                    listener.onReceive(bucket);
                    bucket = null;
                } else {
                    // Only -4 waits. getBucketSync returns true after a signal or after the
                    // ten-second timeout, so the loop retries either way and stops only when the
                    // wait is interrupted.
                    if (retcode == -4)
                        if (getBucketSync(10000))
                            continue;
                    break;
                }
            }
        } catch (NullPointerException aNullPointerException) {
            Queue.LogMessage("QueueListenerDaemon::run: '" + aNullPointerException + "'", 1);
            aNullPointerException.printStackTrace();
        } catch (ThreadDeath tdr) {
            Queue.LogMessage("QueueListenerDaemon::run: '" + tdr + "'", 0);
            throw tdr;
        } catch (Throwable e) {
            Queue.LogMessage("QueueListenerDaemon::run: '" + e + "'", 1);
        } finally {
            // Runs on every exit from the loop, so the same queue id can be installed again
            // afterwards.
            Queue.LogMessage("QueueListenerDaemon: Queue: " + queueId + " Listener Stopped (ret=" + retcode + ")", 0);
            removeListenerDaemon(queueId);
        }
    }

    public synchronized void setBucketSync() {
        bucketSync = true;
        notify();
    }

    /**
     * Returns at once if a signal is already pending, otherwise waits up to the given time. The
     * flag is cleared and true returned in both cases; only an interruption returns false.
     */
    public synchronized boolean getBucketSync(int milliseconds) {
        BaanVMProxy.DebugTrace("QueueListenerDaemon::getBucketSync " + this + " queueid " + queueId);
        try {
            if (!bucketSync)
                wait(milliseconds);
            bucketSync = false;
            return true;
        } catch (InterruptedException aInterruptedException) {
            Queue.LogMessage("QueueListenerDaemon: wait() interrupted for QueueId: " + queueId, 0);
        }
        return false;
    }

    /**
     * Only signals the daemon, which then reads the queue again; it does not end the thread by
     * itself.
     */
    static public void stopListener(int aQueueId) {
        QueueListenerDaemon listenerDaemon = getListenerDaemon(aQueueId);
        if (listenerDaemon != null) {
            listenerDaemon.setBucketSync();
        }
    }

    static public void stopAll() {
        Queue.LogMessage("QueueListenerDaemon: stop all Java Threads", 0);
    }
}
