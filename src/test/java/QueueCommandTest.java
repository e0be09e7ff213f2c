/*
 * Checks queue commands that stop listeners or end the proxy. Removing a queue stops only that
 * queue's listener. An unknown command, a second listener on the same queue, or a bucket for a
 * queue with no listener each log an error and end with exit code 0.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QueueCommandTest extends BridgeTestBase {

    @Test
    public void removeQueueStopsItsListener() throws Exception {
        startDispatch("-dbgjvmi");
        send("addQueue 3", "startDispatchMethodListener 3");
        await("installListener 3");
        send("removeQueue 3");
        await("logMessage 0 QueueListenerDaemon: Queue: 3 Listener Stopped (ret=-2)");
        // The dispatch listener on queue 1 must keep running.
        assertFalse(host.printed().toString().contains("Queue: 1 Listener Stopped"));
        send("stop");
        await("exit 0");
    }

    @Test
    public void unknownCommandEndsTheProgram() throws Exception {
        start();
        send("bogus");
        await("logMessage 1 BaanVMProxy (bjvmi.jar): command 'bogus' not recognized, exiting.");
        await("exit 0");
    }

    @Test
    public void listenerErrorsEndTheProgram() throws Exception {
        startDispatch();
        send("startDispatchMethodListener 1");
        await("logMessage 1 QueueListener on Queue: 1 already installed");
        await("exit 0");

        // This fresh proxy has no dispatch listener, so the bucket on queue 1 has no listener to
        // go to.
        start();
        send("addQueue 1", "putBucket 1 - x");
        await("logMessage 1 BaanVMProxy::handleMessages() caught 'java.lang.Exception: dispatchQueueEvent: No QueueListener Installed on QueueId: 1'");
        await("exit 0");
    }
}
