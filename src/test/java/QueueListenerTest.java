/*
 * Runs the QueueLogger and QueuePinger listeners under -dbgjvmi, sends them buckets with putBucket
 * and checks what they log and send back.
 */
import org.junit.Test;

public class QueueListenerTest extends BridgeTestBase {
    static final String QUEUE = "com.garrarix.baanvm.test.queue.";

    @Test
    public void queueLoggerLogsTextAndHeader() throws Exception {
        startDispatch("-dbgjvmi");
        send("addQueue 3", "call 1 2 1 " + QUEUE + "QueueLogger startQueueLogger l:3");
        await("installListener 3");
        // The header is sent as UTF-8 and must come back unchanged in the logged line.
        send("putBucket 3 hdr\u00e9 hello world");
        await("logMessage 0 QueueLogger(3) received: hello world header: hdr\u00e9");
    }

    @Test
    public void queuePingerBouncesAndChecksSequence() throws Exception {
        startDispatch("-dbgjvmi");
        send("addQueue 4", "addQueue 5", "call 1 2 1 " + QUEUE + "QueuePinger startQueuePinger l:4 l:5");
        await("installListener 4");
        // Header 1 is bounced to queue 5; header 3 is then logged as illegal with 2 expected, and
        // still bounced.
        send("putBucket 4 1 a");
        await("putBucket 5 1 1 5");
        send("putBucket 4 3 b");
        await("logMessage 0 Illegal bucket b: b h: 3  Expected: 2");
        await("putBucket 5 3 2 5");
        send("call1 1 " + QUEUE + "QueuePinger testQueuePinger l[10]:0,11,12,13,14,15,16,17,18,19");
        await("logMessage 0 Results are 11,12,13,14,15,16,17,18,19,");
    }
}
