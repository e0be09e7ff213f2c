/*
 * Gives static access to the container's message queues and log. Each call is routed to the
 * BaanVMProxy instance when isJVMI2 reports true, and to native methods of the jvm2bvm library
 * otherwise. The static initialiser loads that library only in the native case; a failed load is
 * only printed to standard error.
 */
package com.garrarix.baanvm;

public class Queue {
    static {
        try {
            if (BaanVMProxy.isJVMI2())
            Queue.LogMessage("Queue: Load Library 'jvm2bvm.dll' skipped ", 0);
            else {
                System.loadLibrary("jvm2bvm");
                Queue.LogMessage("Queue: Load Library 'jvm2bvm.dll' succeeded ", 0);
                }
        } catch (java.lang.UnsatisfiedLinkError e) {
            System.err.println("Queue: load jvm2bvm: " + "UnsatisfiedLinkError: " + e.toString());
            System.err.flush();
        } catch (SecurityException aSecurityException) {
            System.err.println("Queue: load jvm2bvm: " + aSecurityException.toString());
            System.err.flush();
        }
    }

    private static native int jniGetBucket(int queueId, Bucket bucket);
    
    /**
     * The listener daemon passes the filled bucket on for a return code of 0 or more and treats a
     * negative code as no message.
     */
    public static int getBucket(int queueId, Bucket bucket) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().getBucketFromQueue( queueId,  bucket);
        else
            return Queue.jniGetBucket(queueId,  bucket);
    }
    
    private static native int jniPutBucket(int queueId, Bucket bucket);

    /**
     * Routes exactly like putBucket.
     */
    public static int bvmPutBucket(int queueId, Bucket bucket) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().putBucketInQueue( queueId,  bucket);
        else
            return Queue.jniPutBucket(queueId,  bucket);
    }

    public static int putBucket(int queueId, Bucket bucket) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().putBucketInQueue( queueId,  bucket);
        else
            return Queue.jniPutBucket(queueId,  bucket);
    }

    private static native int jniInstallListener(int queueId);

    public static int installListener(int queueId) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().installListenerOnQueue(queueId);
        else
            return Queue.jniInstallListener(queueId);
    }

    private static native void jniLogMessage(String message, int severity);

    /**
     * Severity 0 is used for information and 1 for failures throughout these classes.
     */
    public static void LogMessage(String message, int severity) {
        if (BaanVMProxy.isJVMI2())
            BaanVMProxy.instance().LogMessage(message,  severity);
        else
            Queue.jniLogMessage(message,  severity);
    }
}
