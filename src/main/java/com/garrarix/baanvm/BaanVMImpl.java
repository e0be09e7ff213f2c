/*
 * Implements IBaanVM by delegation: the createBucket overloads build Bucket objects,
 * installListener goes to QueueListenerDaemon, and logMessage and putBucket go to the static Queue
 * methods.
 */
package com.garrarix.baanvm;

public class BaanVMImpl implements IBaanVM {

    public IBucket createBucket() {
        return new Bucket();
    }

    public IBucket createBucket(String str) {
        return new Bucket(str);
    }

    public IBucket createBucket(byte[] b) {
        return new Bucket(b);
    }

    public IBucket createBucket(String str, String sHeader) {
        return new Bucket(str, sHeader);
    }

    public IBucket createBucket(byte[] b, String sHeader) {
        return new Bucket(b, sHeader);
    }

    public void installListener(int queueId, IQueueListener listener) throws Exception {
        QueueListenerDaemon.installListener(queueId, listener);
    }

    public void logMessage(String sMessage, int severity) {
        Queue.LogMessage(sMessage, severity);
    }

    /**
     * The cast requires a Bucket from this package, such as one made by createBucket; any other
     * IBucket implementation throws ClassCastException.
     */
    public int putBucket(int queueId, IBucket bucket) {
        return Queue.putBucket(queueId, (Bucket)bucket);
    }
}
