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
        } catch (SecurityException aSescurityException) {
            System.err.println("Queue: load jvm2bvm: " + aSescurityException.toString());
            System.err.flush();
        }
    }

    private static native int jniGetBucket(int firstArg, Bucket secondArg);
    
    public static int getBucket(int firstArg, Bucket secondArg) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().getBucketFromQueue( firstArg,  secondArg);
        else
            return Queue.jniGetBucket(firstArg,  secondArg);
    }
    
    private static native int jniPutBucket(int firstArg, Bucket secondArg);

    public static int bvmPutBucket(int firstArg, Bucket secondArg) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().putBucketInQueue( firstArg,  secondArg);
        else
            return Queue.jniPutBucket(firstArg,  secondArg);
    }

    public static int putBucket(int firstArg, Bucket secondArg) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().putBucketInQueue( firstArg,  secondArg);
        else
            return Queue.jniPutBucket(firstArg,  secondArg);
    }

    private static native int jniInstallListener(int firstArg);

    public static int installListener(int firstArg) {
        if (BaanVMProxy.isJVMI2())
            return BaanVMProxy.instance().installListenerOnQueue(firstArg);
        else
            return Queue.jniInstallListener(firstArg);
    }

    private static native void jniLogMessage(String firstArg, int secondArg);

    public static void LogMessage(String firstArg, int secondArg) {
        if (BaanVMProxy.isJVMI2())
            BaanVMProxy.instance().LogMessage(firstArg,  secondArg);
        else
            Queue.jniLogMessage(firstArg,  secondArg);
    }
}
