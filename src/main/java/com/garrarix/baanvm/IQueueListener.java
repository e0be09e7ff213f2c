package com.garrarix.baanvm;

/**
 * The interface for queue listeners.
 * A listener installed on a queue is called for every bucket that arrives on it.
 */
public interface IQueueListener {

    /**
     * Method called for every bucket received on the queue.
     *
     * @param bucket 	the bucket received.
     */
    public void onReceive(IBucket bucket);
}
