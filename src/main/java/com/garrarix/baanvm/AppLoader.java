package com.garrarix.baanvm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to load applications from Java Package Combination Info files (.pacc).
 * Applications will be loaded in classloaders that have the application code
 * in their search path.
 */
public class AppLoader {

    /** Loaded applications (indexed by key). */
    public static Map<String, Application> applications = Collections.synchronizedMap(new HashMap<String, Application>());
    static String lastError;

    //----------------------------------------------------------------------------------------------
    /**
     * Loads an application into memory.
     *
     * @param appKey Key under which the loaded application is registered
     * @param appName Name of the application to load
     * @param packCombName Name of the .pacc file
     * @param packCombPath Directory that holds the .pacc file
     * @throws Exception  Unrecoverable error
     */
    public static void loadApplication(String appKey, String appName, String packCombName, String packCombPath)
            throws Exception {
        try {
            // All three names are trimmed, so surrounding blanks in the .pacc file name, path or
            // application name are ignored.
            Application app = PackageCombInfo.loadPackCombInfo(packCombName.trim(), packCombPath.trim()).getApplication(appName.trim());
            // Only the calling thread gets the application's class loader as its context loader;
            // other threads keep theirs.
            setContextClassLoader(app);
            // Registered last, so a failed load leaves the map unchanged; an existing entry under
            // the same key is replaced.
            applications.put(appKey, app);
        } catch (Exception e) {
            Queue.LogMessage("Failed to load application " + appName + "." + e, 0);
            throw e;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Unloads an application.
     *
     * @param appKey Key under which the application is registered.
     */
    public static void unloadApplication(final String appKey) throws Exception {
        // Removes by key; a key that is not registered is ignored.
        applications.remove(appKey);
    }

    public static void setContextClassLoader(Application app) {
        try {
            // Reset on every call; a failure stores the exception message, which may be null.
            lastError = "";
            Thread.currentThread().setContextClassLoader(app.getClassLoader());
        } catch (Throwable e) {
            lastError = e.getMessage();
            Queue.LogMessage("setContextClassLoader exception", 1);
        }
    }
}
