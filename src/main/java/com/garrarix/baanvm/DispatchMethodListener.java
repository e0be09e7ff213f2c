/*
 * Starts method calls from a queue: start registers an instance with QueueListenerDaemon for one
 * queue id, and each received bucket launches a DispatchMethod thread.
 */
package com.garrarix.baanvm;

class DispatchMethodListener implements IQueueListener
{
  public static void start(int id) throws Throwable
  {
    try
    {
      QueueListenerDaemon.installListener(id, new DispatchMethodListener());
      Queue.LogMessage("DispatchMethodListener: started queue "+id, 0);
    }
    catch(Throwable t)
    {
      Queue.LogMessage(t.getMessage(), 1);
      throw t;
    }
  }

  public DispatchMethodListener() {
  }

  public void onReceive(IBucket bucket) {
    Bucket methodCall = (Bucket)bucket;
    try {
      DispatchMethod statMethod = new DispatchMethod(methodCall);
      // Each call runs on its own thread, so onReceive returns at once.
      statMethod.start();
    }
    catch(Throwable t) {
      Queue.LogMessage("DispatchMethodListener::onReceive: "+t.getMessage(), 1);
    }
  }
}
