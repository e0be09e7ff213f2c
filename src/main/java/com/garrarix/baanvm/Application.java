package com.garrarix.baanvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * A Baan Java application, consisting of all JAR libraries in a certain directory,
 * and the application.xml file. The constructor will look up dependencies on other Baan
 * Java applications through the PackageCombInfo (.pacc) object reference.
 */
public class Application {

    //instance variables

    /** Name of the application. */
    private String name;

    /** Directory that contains the application JAR files. */
    private String path;

    /** Reference to a Baan Java package combination. */
    private PackageCombInfo packageCombInfo;

    /** JAR files in this application. */
    private File[] jarFiles;

    /** Applications this application depends on. */
    private List<Application> dependencies = new ArrayList<Application>();

    /** Class loader for this application. */
    private ApplicationClassLoader classLoader;

    /**
     * Creates representation of application in memory.
     *
     * @param name     Name of the application
     * @param path     Directory that contains the application JAR files
     * @param packCombInfo Package combination to manage dependencies
     * @throws Exception  application.xml cannot be read, a dependency cannot be loaded, or the
     * directory contains no JAR files.
     */
    Application(final String name, final String path, PackageCombInfo packCombInfo) throws Exception {
        this.name = name;
        this.path = path;
        this.packageCombInfo = packCombInfo;
        // Dependencies must be resolved before the class loader is built, because the loader
        // delegates to their loaders; readDirectory fills jarFiles for createClassLoader.
        readApplicationXml();
        readDirectory();
        createClassLoader();  
    }

    public ApplicationClassLoader getClassLoader() {
        return classLoader;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Reads application.xml and loads the applications named in its dependency elements.
     *
     * @throws Exception  Something went wrong, application.xml cannot be read.
     */
    private void readApplicationXml() throws Exception {
        BufferedReader fReader = null;
        String xmlFile = "";
        Queue.LogMessage("readApplicationXml for " + path, 0);
        try {
            // A missing application.xml throws here and fails the constructor.
            fReader = new BufferedReader(new FileReader(new File(path, "application.xml")));
            String newLine;
            while ((newLine = fReader.readLine()) != null) {
                // Lines are joined with a space, so an attribute at the start of a line still
                // splits off as its own word.
                xmlFile += " " + newLine;
            }
        } finally {
            if (fReader != null) {
                fReader.close();
            }
        }
        // Each part begins with a tag name. Any element whose name starts with "dependency" is
        // scanned for a name attribute.
        String[] xmlParts = xmlFile.split(Pattern.quote("<"));
        for (String part : xmlParts) {
            if (part.startsWith("dependency")) {
                // Splits on single whitespace characters, so the attribute must be written exactly
                // as name="..." with no blanks around '='. Only the first name attribute in an
                // element is used.
                String[] words = part.split("\\s");
                for (String word : words) {
                    if (word.startsWith("name=\"")) {
                        // Example: the word name="core"/> gives "core". A value with no closing
                        // quote inside the same word makes substring throw, and the constructor
                        // fails.
                        String dependencyName = word.substring(6, word.indexOf("\"", 6));
                        Queue.LogMessage("Dependent application name is " + dependencyName, 0);
                        // Each dependency is looked up through the same package combination. List
                        // order is the search order used by the class loader.
                        dependencies.add(packageCombInfo.getApplication(dependencyName));
                        break;
                    }
                }
            }
        }

    }

    //----------------------------------------------------------------------------------------------
    /**
     * Gets all JAR files from the application directory.
     */
    private void readDirectory() {
        FilenameFilter filter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // The extension match ignores case, so ".JAR" files are included too.
                return name.toLowerCase().endsWith(".jar");
            }
        };
        File files = new File(path);
        // listFiles returns null when the path cannot be listed, for example when it is not a
        // directory. A directory with no jars gives an empty array.
        jarFiles = files.listFiles(filter);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Sets up the class loader, based on the paths of the jar files in the application directory.
     *
     * @throws Exception  The directory could not be listed.
     */
    private void createClassLoader() throws Exception {
        // Only a null listing is rejected. An empty array passes and yields a loader with no URLs.
        if (jarFiles == null) {
            throw new Exception("Directory " + path + " contains no JAR files");
        }

        int len = jarFiles.length;
        URL[] urls = new URL[len];
        int errors = 0;
        for (int i = 0; i < len; i++) {
            URL url;
            try {
                url = jarFiles[i].toURI().toURL();
                // Writing at i - errors packs good URLs to the front. Example: with 3 jars and the
                // second failing, slots 0 and 1 hold the first and third.
                urls[i - errors] = url;
            } catch (MalformedURLException e) {
                errors++;
            }
        }// for...
        //compress the table of URLs, dropping the entries of JAR files whose URL could not be created.
        if (errors > 0) {
            // Example: len 3 with 1 error gives a 2-entry array.
            URL[] compressed = new URL[len - errors];
            System.arraycopy(urls, 0, compressed, 0, len - errors);
            urls = compressed;
        }

        // A null parent means only the bootstrap loader is consulted first, so classes on the
        // system class path are not visible to the application.
        classLoader = new ApplicationClassLoader(urls, null);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Class loader that is aware of this application dependencies.
     */
    private class ApplicationClassLoader extends URLClassLoader {

        //----------------------------------------------------------------------------------------------
        private ApplicationClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        //----------------------------------------------------------------------------------------------
        /**
         * Finds the specified class in this application or its dependencies.
         *
         * @param name  The name of the class
         * @return Class  The resulting Class object
         * @exception  ClassNotFoundException  If the class could not be found in this application or that of any of
         * its dependencies.
         */
        @Override
        public Class<?> loadClass(final String name) throws ClassNotFoundException {
            Queue.LogMessage("loadClass " + name, 0);
            try {
                // Bootstrap classes first, then this application's jars.
                return super.loadClass(name);
            } catch (ClassNotFoundException e) {
                //class not found in this application, try dependencies
                for (Application dependencyApp : dependencies) {
                    try {
                        return dependencyApp.getClassLoader().loadClass(name);
                    } catch (ClassNotFoundException d) {
                        //swallow, continue to next application, if present.
                    }
                }
                Queue.LogMessage("Class " + name + " not found in application " +  Application.this.name, 0);
                // A new exception is thrown, so the original cause is not attached.
                throw new ClassNotFoundException(name);
            }
        }

        //----------------------------------------------------------------------------------------------
        /**
         * Get a resource from this application, or from any of its dependencies.
         *
         * @param name Name of resource
         * @return {@link java.net.URL}  Location of resource or null if the resource could not be found.
         */
        @Override
        public URL getResource(final String name) {
            // This application's jars first, then each dependency in order.
            URL whereIs = super.getResource(name);
            if (whereIs == null) {
                for (Application dependencyApp : dependencies) {
                    whereIs = dependencyApp.getClassLoader().getResource(name);
                    if (whereIs != null) {
                        break;
                    }
                }
            }
            if (whereIs == null) {
                Queue.LogMessage("Resource " + name + " not found in application " +  Application.this.name, 0);
            }
            return whereIs;
        }

        //----------------------------------------------------------------------------------------------
        /**
         * Returns an enumeration of URLs representing all of the resources
         * having the specified name.  Resources from this application and
         * its dependencies are included.
         *
         * @param name  The resource name
         */
        @Override
        public Enumeration<URL> getResources(final String name) throws IOException {
            final List<Enumeration<URL>> enumerations = new ArrayList<Enumeration<URL>>();
            // This application's enumeration is always first, so the list is never empty and
            // it.next() below cannot fail. URLs found in several applications appear more than
            // once.
            enumerations.add(super.getResources(name));
            for (Application dependencyApp : dependencies) {
                Enumeration<URL> enumeration = dependencyApp.getClassLoader().getResources(name);
                enumerations.add(enumeration);
            }
            return new Enumeration<URL>() {

                Iterator<Enumeration<URL>> it = enumerations.iterator();
                Enumeration<URL> current = it.next();

                public boolean hasMoreElements() {
                    // Skips exhausted enumerations until one has elements or the list runs out.
                    if (current.hasMoreElements()) {
                        return true;
                    } else {
                        while (it.hasNext()) {
                            current = it.next();
                            if (current.hasMoreElements()) {
                                return true;
                            }
                        }
                    }
                    return false;
                }

                public URL nextElement() {
                    try {
                        return current.nextElement();
                    } catch (NoSuchElementException e) {
                        // Lets nextElement work without a prior hasMoreElements call, moving on to
                        // the next enumeration that has elements.
                        if (hasMoreElements()) {
                            return current.nextElement();
                        }
                        throw new NoSuchElementException();
                    }
                }
            };
        }
    }
}
