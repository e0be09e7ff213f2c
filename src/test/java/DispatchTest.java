/*
 * Checks how the dispatch listener on queue 1 runs static methods named in call buckets and
 * answers on queue 2. It covers sync and async calls, the version-1 encoding sent by call1, failed
 * lookups, and a bucket with no valid encoding version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DispatchTest extends BridgeTestBase {
    static final String PINGER = "com.garrarix.baanvm.test.queue.QueuePinger";

    @Test
    public void syncCallRunsTheMethodThenReplies() throws Exception {
        startDispatch();
        send("addQueue 4", "addQueue 5");
        // With sync mode 1 the reply must come after startQueuePinger has installed its listener
        // on queue 4, which the index check below confirms.
        assertEquals("0", reply("call 1 2 1 " + PINGER + " startQueuePinger l:4 l:5"));
        assertTrue(host.printed().indexOf("installListener 4") >= 0);
        assertTrue(host.printed().indexOf("installListener 4") < host.printed().indexOf("putBucket 2 " + PID + " 0"));
    }

    @Test
    public void asyncCallAndEncodingOneRunTheMethod() throws Exception {
        startDispatch();
        send("addQueue 3", "addQueue 4", "addQueue 5");
        // Even with sync mode 0, a reply of 0 is expected on queue 2.
        assertEquals("0", reply("call 1 2 0 com.garrarix.baanvm.test.queue.QueueLogger startQueueLogger l:3"));
        await("installListener 3");
        send("call1 1 " + PINGER + " startQueuePinger l:4 l:5");
        await("installListener 4");
    }

    @Test
    public void unknownClassOrMethodRepliesMinusOne() throws Exception {
        startDispatch();
        assertEquals("-1", reply("call 1 2 1 no.such.Cls run"));
        await("logMessage 1 InvokeStaticMethod no.such.Cls.run failed (general exception)");
        assertEquals("-1", reply("call 1 2 1 java.lang.Math nosuch l:1"));
        await("logMessage 1 InvokeStaticMethod java.lang.Math.nosuch failed (no such method)");
    }

    @Test
    public void bucketWithoutEncodingVersionIsRefused() throws Exception {
        startDispatch();
        // The data is the single byte 'x' (120), which the log reports as an incompatible format.
        send("putBucket 1 - x");
        await("logMessage 1 DispatchMethod: Incompatible bucket format(120): Can't dispatch");
    }
}
