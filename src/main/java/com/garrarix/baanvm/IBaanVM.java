package com.garrarix.baanvm;

/**
 * The interface for the BaanVM class.
 * The interface contains the methods that Java code uses to talk to the Baan VM.
 */
public interface IBaanVM {

    /**
     * Method to create an empty bucket.
     */
    public IBucket createBucket();

    /**
     * Method to create a bucket that holds a String.
     *
     * @param str 		String that will be loaded in the bucket.
     */
    public IBucket createBucket(String str);

    /**
     * Method to create a bucket that holds a byte array.
     *
     * @param b 		byte array that will be loaded in the bucket.
     */
    public IBucket createBucket(byte[] b);

    /**
     * Method to create a bucket that holds a String and a header.
     *
     * @param str 		String that will be loaded in the bucket.
     * @param sHeader 	String declaration for the bucket header
     */
    public IBucket createBucket(String str, String sHeader);

    /**
     * Method to create a bucket that holds a byte array and a header.
     *
     * @param b 		byte array that will be loaded in the bucket.
     * @param sHeader 	String declaration for the bucket header
     */
    public IBucket createBucket(byte[] b, String sHeader);

    /**
     * Method to install a listener that receives every bucket put on a queue.
     *
     * @param queueId 	id of the queue to listen on
     * @param listener 	listener that is called for each bucket
     */
    public void installListener(int queueId, IQueueListener listener) throws Exception;

    /**
     * Method to write a message to the Baan log.
     *
     * @param sMessage 	the message
     * @param severity 	severity of the message
     */
    public void logMessage(String sMessage, int severity);

    /**
     * Method to send a bucket to a queue of the Baan VM.
     *
     * @param queueId 	id of the queue to write to
     * @param bucket 	bucket to send
     */
    public int putBucket(int queueId, IBucket bucket);
}
