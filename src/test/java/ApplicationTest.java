/*
 * Builds two applications on disk and checks that load, invoke and unload commands sent to the
 * dispatch listener resolve them through comb.pacc and the dependencies in application.xml.
 * makeBse runs before each test. It writes app and dep, each as a jar with one fixture class plus
 * a fixture.txt that holds the application name. The tests then load under a handle, invoke
 * fixture.AppMain methods under that handle and read the reply data from queue 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationTest extends BridgeTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String bse;

    // BSE/java/application holds comb.pacc and the folders of app, which depends on dep.
    @Before
    public void makeBse() throws Exception {
        // newFolder with several names creates the nested path bse/java/application under the
        // temporary root.
        File dir = tmp.newFolder("bse", "java", "application");
        bse = tmp.getRoot() + "/bse";
        // Only app and dep are listed here and given folders, so loading other under comb is
        // expected to reply -1.
        Files.writeString(new File(dir, "comb.pacc").toPath(), "app|app\ndep|dep\n");
        // app declares dep as a dependency, so classes and resources missing from app.jar are
        // looked up in dep.jar.
        makeApplication(dir, "app", "\n  <dependency name=\"dep\"/>\n", "fixture/AppMain.class");
        makeApplication(dir, "dep", "", "fixture/DepHelper.class");
    }

    private void makeApplication(File dir, String name, String dependencies, String cls) throws Exception {
        File app = new File(dir, name);
        app.mkdir();
        Files.writeString(new File(app, "application.xml").toPath(), "<application name=\"" + name + "\">" + dependencies + "</application>\n");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, name + ".jar")))) {
            jar.putNextEntry(new JarEntry(cls));
            // Copies the compiled fixture class from the test classpath into the jar; if it is
            // absent, getResourceAsStream gives null and this line throws.
            jar.write(getClass().getResourceAsStream("/" + cls).readAllBytes());
            jar.putNextEntry(new JarEntry("fixture.txt"));
            // The application name as content lets the resources test tell which jar a URL points
            // into.
            jar.write(name.getBytes());
        }
    }

    private String invoke(String method, String... args) throws Exception {
        // After invoke come the request queue 1, the reply queue 2, sync mode 1, the handle h1,
        // the class, the method and the typed parameters.
        return reply("invoke 1 2 1 h1 fixture.AppMain " + method + " " + String.join(" ", args));
    }

    @Test
    public void loadInvokeUnload() throws Exception {
        startDispatch();
        // An unknown combination and an unknown application both reply -1; a successful load
        // replies with its handle.
        assertEquals("-1", reply("load 1 2 1 h2 nosuch " + bse + " app"));
        assertEquals("-1", reply("load 1 2 1 h3 comb " + bse + " other"));
        assertEquals("h1", reply("load 1 2 1 h1 comb " + bse + " app"));
        assertEquals("1:dep", invoke("dep"));
        assertEquals("1:", invoke("nothing"));
        assertEquals("h1", reply("unload 1 2 1 h1"));
        // Once h1 is unloaded, invoke replies 0 and an invalid-handle message is logged at
        // severity 1.
        assertEquals("0", invoke("dep"));
        await("logMessage 1 Handle h1 is invalid");
    }

    @Test
    public void parametersAreDecoded() throws Exception {
        startDispatch();
        reply("load 1 2 1 h1 comb " + bse + " app");
        // Strings are padded with spaces to the last dimension, so s[2][3]:ab,cd arrives as "ab "
        // and "cd ".
        assertEquals("1:[7, 2.5, hi, [1, 2], [[1, 2], [3, 4]], [[[1, 2]], [[3, 4]]], [[[[1, 2]], [[3, 4]]]], "
                     + "[1.5, 2.0], [[1.0, 2.0]], [[[1.0]], [[2.0]]], [[[[1.0, 2.0]]]], [ab , cd ], [[x  ], [yz ]]]",
                     invoke("params", "l:7", "d:2.5", "s:hi", "l[2]:1,2", "l[2][2]:1,2,3,4", "l[2][1][2]:1,2,3,4",
                            "l[1][2][1][2]:1,2,3,4", "d[2]:1.5,2", "d[1][2]:1,2", "d[2][1][1]:1,2", "d[1][1][1][2]:1,2",
                            "s[2][3]:ab,cd", "s[2][1][3]:x,yz"));
    }

    @Test
    public void classesAndResourcesComeFromApplicationThenDependency() throws Exception {
        startDispatch();
        reply("load 1 2 1 h1 comb " + bse + " app");
        String urls = invoke("resources");
        // app.jar must be listed before dep.jar.
        assertTrue(urls, urls.matches("1:\\[jar:file:[^,]*/app/app\\.jar!/fixture\\.txt, jar:file:[^,]*/dep/dep\\.jar!/fixture\\.txt\\]"));
        assertEquals("1:dep", reply("invoke 1 2 1 h1 fixture.DepHelper name"));
        // A class found in neither jar makes invoke reply 0.
        assertEquals("0", reply("invoke 1 2 1 h1 fixture.Nowhere name"));
    }
}
