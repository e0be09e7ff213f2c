/*
 * Checks proxy startup. The first frame is the version, over both standard streams and a socket.
 * An unknown option is logged but ignored, and debug messages appear only with -dbgjvmi.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends BridgeTestBase {

    @Test
    public void versionIsTheFirstFrameOverStdioAndSocket() throws Exception {
        // An empty option list uses standard in/out; -socket makes HostVM listen on a port that
        // the proxy connects to.
        for (String[] args : new String[][] {{}, {"-socket"}}) {
            start(args);
            await("version");
            assertEquals("version 1.0", host.printed().get(0));
            send("stop");
            await("exit 0");
        }
    }

    @Test
    public void unknownOptionIsReportedAndTheRunGoesOn() throws Exception {
        startDispatch("-bogus");
        await("BaanVMProxy::main(): Illegal argument '-bogus' (ignored)");
        assertEquals("0", reply("call 1 2 1 java.lang.Math abs l:3"));
    }

    @Test
    public void debugMessagesOnlyWithDbgjvmi() throws Exception {
        startDispatch();
        send("stop");
        await("exit 0");
        // Without -dbgjvmi, the severity-0 start message is never sent.
        assertFalse(host.printed().toString().contains("started queue 1"));

        startDispatch("-dbgjvmi");
        await("logMessage 0 DispatchMethodListener: started queue 1");
        assertTrue(host.printed().contains("logMessage 0 DispatchMethodListener: started queue 1"));
    }
}
