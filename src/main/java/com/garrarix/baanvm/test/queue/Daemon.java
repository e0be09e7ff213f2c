/*
 * Loops forever, logging a message through its own BaanVM instance, then sleeping ten seconds.
 */
package com.garrarix.baanvm.test.queue;

import com.garrarix.baanvm.BaanVMImpl;
import com.garrarix.baanvm.IBaanVM;

//
// Daemon Thread for testing Deamon and Reattach capabilities.
//
class Daemon extends Thread
{
  private IBaanVM m_iBaanVm = new BaanVMImpl();
  
  public void run()
  {
    while (true)
    {
      try
      {
        m_iBaanVm.logMessage("QueueLogger: Daemon Thread sleep for 10 Seconds", 0);
        // Any exception, including an interrupt, is caught below and the loop continues.
        Thread.sleep(10000);
      }
      catch(Exception e)
      {
      }
    }
  }
}
