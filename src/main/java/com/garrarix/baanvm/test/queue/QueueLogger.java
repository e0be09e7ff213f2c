package com.garrarix.baanvm.test.queue;

import com.garrarix.baanvm.BaanVMImpl;
import com.garrarix.baanvm.IBaanVM;
import com.garrarix.baanvm.IBucket;
import com.garrarix.baanvm.IQueueListener;

//
// This is a simple implementation of Queue Listener Callback.
//
public class QueueLogger implements IQueueListener
{
  // Queue to listen on.
  private int m_queueId;

  // Our copy of BaanVM
  private static IBaanVM s_iBaanVm = new BaanVMImpl(); 

  /*******************************************************************/
  /* Start the QUEUE Logger by installing a listener                 */
  /*******************************************************************/
  public static void startQueueLogger(int queueId)
  {
    // Install failures are only logged, at level 1, so the caller gets no exception and no
    // listener.
    try
    {
      // Install the Queue listener.
      s_iBaanVm.installListener(queueId, new QueueLogger(queueId));
    }
    catch(Exception e)
    {
      s_iBaanVm.logMessage(e.toString(), 1);
    }
  }
  
  /*****************************************************************/
  /* Create a logger for the given queue.                          */
  /*****************************************************************/
  public QueueLogger(int queueId)
  {
    // Used only to tag log lines with the queue this listener watches.
    m_queueId = queueId;
  }

  /****************************************************************/
  //
  // Called by baanvm for every bucket that comes in.
  // Write the bucket to baan log file and done.
  //
  // bucket - the bucket received.
  /****************************************************************/
  public void onReceive(IBucket bucket)
  {
    if (bucket != null)
    {
      s_iBaanVm.logMessage("QueueLogger(" + m_queueId + ") received: " + bucket.toString() + " header: " + bucket.getHeader(), 0);
    }
    else
    {
      // A null bucket is logged rather than dereferenced, so the callback does not throw on it.
      s_iBaanVm.logMessage("QueueLogger(" + m_queueId + ") received: NULL bucket!!!", 0);
    }
  }
  
  /*****************************************************************/
  /* Test code for the queue logger.                               */
  /*****************************************************************/
  public static void main(String[] args)
  {
    // The logger is started through startQueueLogger, not from here.
    System.out.println("Nothing to do");
  }
}
