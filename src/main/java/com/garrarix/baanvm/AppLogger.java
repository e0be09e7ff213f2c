package com.garrarix.baanvm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Log handler that delegates its log output to Baan C logging
 * queue.
 */
public class AppLogger extends Handler {

    private static AppLogger instance;

    /**
     * Get a logger instance, from a Baan perspective. On first use it replaces all handlers
     * of the root logger with this handler.
     *
     * @return the shared handler instance
     */
    public static AppLogger instance() {
        // The first call creates the handler and installs it on the root logger.
        if (instance == null) {
            instance = new AppLogger();
            // Records below SEVERE are dropped until setLevel is called; BaanVMProxy.initialize
            // sets the configured trace level.
            instance.setLevel(Level.SEVERE);
            Logger logger = Logger.getLogger("");
            // The root logger passes everything, so only this handler's level filters records.
            logger.setLevel(Level.ALL);
            Handler[] handlers = logger.getHandlers();
            // All existing root handlers are removed, so records reach only the Baan queue.
            for (Handler h : handlers) {
                logger.removeHandler(h);
            }

            logger.addHandler(instance);
        }

        return instance;
    }

    private AppLogger() {
        //empty
    }

    //----------------------------------------------------------------------------------------------
    public void publish(LogRecord r) {
        if (!isLoggable(r)) {
            return;
        }
        if (r.getMessage() != null) {
            // SEVERE records go out with severity 3, every other level with 2.
            Queue.LogMessage(r.getLevel().getName() + ":" + r.getLoggerName() + ": " + r.getMessage(),
                    (r.getLevel() == Level.SEVERE) ? 3 : 2);
        }
        // The stack trace is sent as a separate message with the same severity.
        if (r.getThrown() != null) {
            StringWriter sw = new StringWriter();
            r.getThrown().printStackTrace(new PrintWriter(sw));
            Queue.LogMessage(sw.toString(), (r.getLevel() == Level.SEVERE) ? 3 : 2);

        }
    }

    //----------------------------------------------------------------------------------------------
    public void flush() {
    }

    //----------------------------------------------------------------------------------------------
    public void close() throws SecurityException {
    }
}
