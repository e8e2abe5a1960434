package net.m98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as users do: a child JVM with its home in a temporary folder, against stubs/UpdateServer.java. */
public class UpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File site;
    private static Process server;
    private static String url;

    @BeforeClass
    public static void startSite() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        int port = freePort();
        url = "http://localhost:" + port + "/";
        server = new ProcessBuilder(java(), "stubs/UpdateServer.java", site.getPath(), String.valueOf(port))
                .inheritIO().start();
        for (int i = 0; i < 150; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        fail("the update site stand-in did not start");
    }

    @AfterClass
    public static void stopSite() {
        server.destroy();
    }

    /** In the child JVM of firstStartSavesSettingsAndUpdates: fills the settings window's text fields with args and saves. */
    public static void main(String[] args) throws Exception {
        Main.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            Frame frame = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().get();
            int i = 0;
            for (Component c : ((MainFrame) frame).getContentPane().getComponents()) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setText(args[i++]);
                } else if (c instanceof JButton) {
                    ((JButton) c).doClick();
                }
            }
        });
    }

    @Test
    public void firstStartSavesSettingsAndUpdates() throws Exception {
        write(new File(site, "first.bin"), "v1");
        File home = run(home(null), UpdaterTest.class.getName(), "", url, "app", "first.bin", "run.sh", "out");
        assertEquals("null'" + url + "'app'first.bin'false'false'run.sh'out", read(new File(home, "tempUPD/config.cfg")));
        assertEquals("v1", read(new File(home, "app/first.bin")));
    }

    @Test
    public void downloadsWhenThereIsNoLocalFile() throws Exception {
        write(new File(site, "new.bin"), "v1");
        File home = run("null'" + url + "'dl'new.bin'false'false'null'null");
        assertEquals("v1", read(new File(home, "dl/new.bin")));
    }

    @Test
    public void replacesChangedFileAndKeepsCurrentOne() throws Exception {
        write(new File(site, "upd.bin"), "v2");
        File changed = home("null'" + url + "'dl'upd.bin'false'false'null'null");
        write(new File(changed, "dl/upd.bin"), "v1, a longer old one");
        run(changed, Main.class.getName());
        assertEquals("v2", read(new File(changed, "dl/upd.bin")));

        File current = home("null'" + url + "'dl'upd.bin'false'false'null'null");
        File local = new File(current, "dl/upd.bin");
        write(local, "v2");
        local.setLastModified(1_000_000_000_000L);
        run(current, Main.class.getName());
        assertEquals(1_000_000_000_000L, local.lastModified());
    }

    @Test
    public void unpacksTheDownloadedZip() throws Exception {
        zip(new File(site, "pack.zip"), Map.of("a.txt", "A".getBytes(), "sub/b.txt", "B".getBytes()));
        File home = run("null'" + url + "'zipapp'pack.zip'true'false'null'out");
        assertEquals("A", read(new File(home, "zipapp/out/a.txt")));
        assertEquals("B", read(new File(home, "zipapp/out/sub/b.txt")));
    }

    @Test
    public void startsJarWithStartAndOtherFileWithLaunchParameters() throws Exception {
        zip(new File(site, "app.jar"), Map.of("Mainclass.class",
                getClass().getResourceAsStream("/Mainclass.class").readAllBytes()));
        File home = run("null'" + url + "'jarapp'app.jar'false'true'null'null");
        assertEquals("start", read(new File(home, "jarapp/started.txt")));

        write(new File(site, "app.sh"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/started.txt\"\n");
        home = run("-fast'" + url + "'shapp'app.sh'false'true'null'null");
        assertEquals("-fast\n", read(new File(home, "shapp/started.txt")));
    }

    @Test
    public void keepsLocalFileAndEndsWhenSiteIsDown() throws Exception {
        File home = home("null'http://localhost:" + freePort() + "/'down'keep.zip'true'false'null'out");
        write(new File(home, "down/keep.zip"), "not a zip");
        run(home, Main.class.getName());
        assertEquals("not a zip", read(new File(home, "down/keep.zip")));
    }

    private File run(String config) throws Exception {
        return run(home(config), Main.class.getName());
    }

    /** Runs mainClass in a child JVM whose home is home, and waits for it to end by itself. */
    private static File run(File home, String mainClass, String... args) throws Exception {
        String[] command = {java(), "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass};
        Process p = new ProcessBuilder(concat(command, args)).redirectErrorStream(true)
                .redirectOutput(new File(home.getParentFile(), home.getName() + ".log")).start();
        assertTrue("the program did not end by itself", p.waitFor(60, TimeUnit.SECONDS));
        return home;
    }

    /** A new home folder, holding tempUPD/config.cfg when config is not null. */
    private File home(String config) throws IOException {
        File home = tmp.newFolder();
        if (config != null) {
            write(new File(home, "tempUPD/config.cfg"), config);
        }
        return home;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static void zip(File file, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
