package com.garrarix.baanvm.test.queue;

import com.garrarix.baanvm.BaanVMImpl;
import com.garrarix.baanvm.IBaanVM;
import com.garrarix.baanvm.IBucket;
import com.garrarix.baanvm.IQueueListener;

//
// This is a simple implementation of Queue Listener Callback.
// This will be used for testing the BaanVM.
//
public class QueuePinger implements IQueueListener
{
  // Queue to which the bucket is Received from the genthread.
  private int m_queueFrom4GL;

  // Queue to which the bucket is sent back to the genthread.
  private int m_queueTo4GL;

  // How may buckets we have received so far.
  private int m_howmanyReceived = 0;
  
  // Our copy of BaanVM
  private static IBaanVM s_iBaanVm = new BaanVMImpl(); 

  
  /*****************************************************************/
  /* Test the Queue Pinger                                         */
  /*****************************************************************/
  public static void testQueuePinger(int []timeSlot)
  {
    // Reads entries 1 to 9, so timeSlot needs at least ten entries; entry 0 is never logged.
    s_iBaanVm.logMessage("Results are " +  timeSlot[1] + "," + timeSlot[2] + ","
                                        + timeSlot[3] +  ","
                                        + timeSlot[4] + "," + timeSlot[5] + ","
                                        + timeSlot[6] + "," + timeSlot[7] + ","
                                        + timeSlot[8] + "," + timeSlot[9] + "," , 0);
    
  }
  
  /*****************************************************************/
  /* Start the QUEUE Pinger.                                      */
  /*  - Create and install a Bucket Listener.                      */
  /*****************************************************************/
  public static void startQueuePinger(int queueFrom4GL, int queueTo4GL)
  {
    try
    {
      // Install a bucket listener.
      s_iBaanVm.installListener(queueFrom4GL, new QueuePinger(queueFrom4GL, queueTo4GL));
    }
    catch(Exception e)
    {
      s_iBaanVm.logMessage(e.toString(), 0);
    }
  }
  
  /*****************************************************************/
  /* Create a pinger for the given pair of queues.                 */
  /*****************************************************************/
  public QueuePinger(int queueFrom4GL, int queueTo4GL)
  {
    m_queueFrom4GL = queueFrom4GL;
    m_queueTo4GL = queueTo4GL;
  }

  /****************************************************************/
  //
  // Called by baanvm for every bucket that comes in.
  // Check the bucket's sequence number and send it back.
  //
  // bucket - the bucket received.
  /****************************************************************/
  public void onReceive(IBucket bucket)
  {
    
    if (bucket != null)
    {
      // Only non-null buckets are counted.
      m_howmanyReceived++;

      // The header must be the decimal sequence number, starting at 1; a non-numeric header throws
      // here. A mismatch is only logged and the count is not reset, so after one lost bucket every
      // later bucket mismatches too.
      if (new Integer(bucket.getHeader()).intValue() != m_howmanyReceived)
        s_iBaanVm.logMessage("Illegal bucket b: " + new String(bucket.getBucket()) + " h: " + bucket.getHeader() + "  Expected: " + m_howmanyReceived, 0); 

      // The payload becomes the count and the reply queue, for example "3 7" for the third bucket
      // sent back on queue 7.
      bucket.setBucket(m_howmanyReceived + " " + m_queueTo4GL);

      // A negative return means the put failed; it is only logged, and the count stays advanced.
      int ret;
      
      // Send this bucket back to the genthread.
      if ((ret = s_iBaanVm.putBucket(m_queueTo4GL, bucket)) < 0)
      {
        s_iBaanVm.logMessage("Failed to bounce bucket ret = " + ret, 0);
      }
    }
    else
    {
      s_iBaanVm.logMessage("QueuePinger(" + m_queueFrom4GL + ") received: NULL bucket!!!", 0);
    }
  }
}
