import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;

// Drives BaanVMProxy through the HostVM stand-in, as the host VM does.
public abstract class BridgeTestBase {
    static final String PID = ProcessHandle.current().pid() + ":1";
    private final List<HostVM> hosts = new ArrayList<>();
    protected HostVM host;

    protected void start(String... args) throws Exception {
        host = new HostVM(args);
        hosts.add(host);
    }

    // Starts a dispatch listener on queue 1, with queue 2 for the replies.
    protected void startDispatch(String... args) throws Exception {
        start(args);
        send("addQueue 1", "addQueue 2", "startDispatchMethodListener 1");
        await("installListener 1");
    }

    protected void send(String... lines) throws Exception {
        for (String line : lines)
            host.send(line);
    }

    protected String await(String text) throws Exception {
        String line = host.await(text);
        assertNotNull("no line with '" + text + "' in " + host.printed(), line);
        return line;
    }

    // The data of the next reply on queue 2.
    protected String reply(String line) throws Exception {
        send(line);
        return await("putBucket 2 " + PID + " ").substring(("putBucket 2 " + PID + " ").length());
    }

    @After
    public void closeHosts() throws Exception {
        for (HostVM h : hosts) {
            try {
                h.close();
            } catch (java.io.IOException e) {
            }
        }
    }
}
