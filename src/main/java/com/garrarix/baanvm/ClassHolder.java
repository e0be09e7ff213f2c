package com.garrarix.baanvm;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * A runnable that keeps all loaded classes 'alive' by adding them to a private collection.
 * Classes loaded through getClass are kept in the m_classes collection.
 */
class ClassHolder implements Runnable {

    private static ClassHolder s_holderInstance = null;
    /**
     * Holding the Class objects keeps them from being unloaded; a repeated name replaces the
     * earlier entry.
     */
    private final Dictionary m_classes = new Hashtable();
    private Thread m_runner = null;
    public static synchronized ClassHolder instance() {
        if(s_holderInstance == null)
            s_holderInstance = new ClassHolder();
        return s_holderInstance;
    }

    private ClassHolder() {
        m_runner = new Thread(this, "ClassHolder-Thread");
        // A daemon thread, so it does not keep the JVM running.
        m_runner.setDaemon(true);
        m_runner.start();
    }

    public Class getClass(String name) throws ClassNotFoundException {
        // Class.forName resolves through ClassHolder's own defining loader, not the thread's
        // context loader.
        Class c = Class.forName(name);
        m_classes.put(name, c);
        return c;
    }

    /**
     * Implementation of run() method of interface Runnable
     */
    public void run() {
        waitForEver();
    }

    private synchronized void waitForEver() {
        try {
            // Nothing here calls notify, so the thread waits until it is interrupted.
            this.wait();
        }
        catch(InterruptedException e) {
            Queue.LogMessage("ClassLoader.waitForEver(): wait() interrupted with: "+e, 0);
            Queue.LogMessage("ClassLoader.waitForEver(): stopped waiting", 0);
        }
    }
}
