/*
 * Checks that logging from fixture code reaches the host as SEVERE at severity 3 by default, and
 * that INFO lines at severity 2 also appear only once -tracelevel 2 is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoggingTest extends BridgeTestBase {

    @Test
    public void severeByDefaultInfoFromTraceLevelTwo() throws Exception {
        startDispatch();
        assertEquals("0", reply("call 1 2 1 fixture.AppMain log s:m1"));
        await("logMessage 3 SEVERE:fixture: m1");
        assertFalse(host.printed().toString().contains("INFO:fixture"));

        startDispatch("-tracelevel", "2");
        assertEquals("0", reply("call 1 2 1 fixture.AppMain log s:m2"));
        await("logMessage 3 SEVERE:fixture: m2");
        await("logMessage 2 INFO:fixture: m2");
    }
}
