/*
 * Caches package combination files per file, each mapping application names to directories, and
 * builds Application objects for those names on first request. loadPackCombInfo reads the file
 * named after the combination with a .pacc extension. It reuses the cached copy until the file's
 * modification time changes. getApplication then looks a name up in the loaded paths and caches
 * the Application it creates.
 */
package com.garrarix.baanvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PackageCombInfo {
    /**
     * Shared across threads and keyed by the .pacc file; the map is synchronized, and
     * loadPackCombInfo also holds the class lock.
     */
    static private Map<File, PackageCombInfo> packageCombInfos = Collections.synchronizedMap(new HashMap<File, PackageCombInfo>());
    private String packageComb;
    private long lastModified;
    private Map<String, String> applicationPaths = new HashMap<>();
    private Map<String, Application> applications = new HashMap<>();

    private PackageCombInfo(String packagecomb) {
        packageComb = packagecomb;
    }

    /**
     * Creates each Application once per instance; a name not listed in the file raises an
     * exception.
     */
    public synchronized Application getApplication(String applicationName) throws Exception {
        Application application = applications.get(applicationName);
        if (application == null) {
            String applicationPath = applicationPaths.get(applicationName);
            if (applicationPath == null) {
                throw new Exception("Application " + applicationName + " not found in package combination " + packageComb + ".");
            }
            application = new Application(applicationName, applicationPath, this);
            applications.put(applicationName, application);
        }
        return application;
    }

    public synchronized static PackageCombInfo loadPackCombInfo(String packageComb, String packageCombPath) throws Exception {
        File packageCombFile = new File(packageCombPath, packageComb + ".pacc");
        long lastModified = packageCombFile.lastModified();
        // File.lastModified returns 0 when the file does not exist or cannot be read, and both
        // cases are reported as missing.
        if (lastModified == 0)
            throw new Exception("Package combination file " + packageCombFile + " does not exist.");
        PackageCombInfo packageCombInfo = packageCombInfos.get(packageCombFile);
        // A changed modification time builds a fresh instance, which starts with no cached
        // Application objects.
        if ((packageCombInfo == null) || (packageCombInfo.lastModified != lastModified)) {
            packageCombInfo = new PackageCombInfo(packageComb);
            packageCombInfo.lastModified = packageCombFile.lastModified();
            BufferedReader is = new BufferedReader(new FileReader(packageCombFile));
            try {
                String line = null;
                while ((line = is.readLine()) != null) {
                    // Each line is name|relative path, and the separator is quoted because | is a
                    // regex operator. Lines with fewer than two fields are skipped, extra fields
                    // are ignored and a repeated name overwrites the earlier one. For example,
                    // "app|lib/app" under /p maps app to /p/lib/app.
                    String tokens[] = line.split(Pattern.quote("|"));
                    if (tokens.length < 2)
                        continue;
                    packageCombInfo.applicationPaths.put(tokens[0], packageCombPath + File.separator + tokens[1]);
                }
            } finally {
                is.close();
            }
            packageCombInfos.put(packageCombFile, packageCombInfo);
        }
        return packageCombInfo;
    }
}
