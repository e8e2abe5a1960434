/*
 * Runs the updater end to end in child JVMs and checks the files it leaves in each home folder.
 * startSite launches one HTTP server process for the whole class, serving the shared site folder;
 * each test puts files there, usually seeds tempUPD/config.cfg through home, then calls run and
 * reads the results. breakingSite adds an in-process server whose downloads break off, and main
 * drives the settings window when no config exists.
 */
package net.m98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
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
        // The server runs from source with the same java executable as the tests and shares their
        // console output.
        server = new ProcessBuilder(java(), "stubs/UpdateServer.java", site.getPath(), String.valueOf(port))
                .inheritIO().start();
        // Up to 150 connection attempts 200 ms apart give the server about 30 seconds to start
        // listening; the first accepted connection ends the wait.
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
            // Text fields get the arguments in the order they were added to the window; the check
            // boxes stay clear, and the button comes last, so saving happens after all six fields
            // are filled.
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
        // No config is seeded, so the settings window opens and this class's main fills it; the
        // empty first argument is expected back as null.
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
        // The old local content is longer than the new one, so reading exactly v2 shows the file
        // was replaced rather than overwritten in place.
        File changed = home("null'" + url + "'dl'upd.bin'false'false'null'null");
        write(new File(changed, "dl/upd.bin"), "v1, a longer old one");
        run(changed, Main.class.getName());
        assertEquals("v2", read(new File(changed, "dl/upd.bin")));

        File current = home("null'" + url + "'dl'upd.bin'false'false'null'null");
        File local = new File(current, "dl/upd.bin");
        write(local, "v2");
        // A fixed modification time that stays unchanged after the run shows a matching file is
        // not written again.
        local.setLastModified(1_000_000_000_000L);
        run(current, Main.class.getName());
        assertEquals(1_000_000_000_000L, local.lastModified());
    }

    @Test
    public void unpacksTheDownloadedZip() throws Exception {
        zip(new File(site, "pack.zip"), Map.of("a.txt", "A".getBytes(), "sub/b.txt", "B".getBytes()));
        // The archive is unpacked into out inside the application folder, including the nested
        // sub/b.txt.
        File home = run("null'" + url + "'zipapp'pack.zip'true'false'null'out");
        assertEquals("A", read(new File(home, "zipapp/out/a.txt")));
        assertEquals("B", read(new File(home, "zipapp/out/sub/b.txt")));
    }

    @Test
    public void startsJarWithStartAndOtherFileWithLaunchParameters() throws Exception {
        zip(new File(site, "my.app.jar"), Map.of("Mainclass.class",
                getClass().getResourceAsStream("/Mainclass.class").readAllBytes()));
        // The jar's Mainclass records its arguments, so the expected start is what the updater
        // passes when launching a jar.
        File home = run("null'" + url + "'jarapp'my.app.jar'false'true'null'null");
        assertEquals("start", read(new File(home, "jarapp/started.txt")));

        write(new File(site, "app"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/started.txt\"\n");
        // The folder name holds a space, and the script echoes its arguments, expecting -fast -v;
        // with launch parameters null the script receives none and writes only a newline.
        home = run("-fast -v'" + url + "'sh app'app'false'true'null'null");
        assertEquals("-fast -v\n", read(new File(home, "sh app/started.txt")));
        home = run("null'" + url + "'shapp'app'false'true'null'null");
        assertEquals("\n", read(new File(home, "shapp/started.txt")));
    }

    @Test
    public void keepsLocalFileAndEndsWhenSiteIsDown() throws Exception {
        // A port from freePort has nothing listening, so the site cannot be reached; the program
        // must still end within the run timeout and leave the local file as it was.
        File home = home("null'http://localhost:" + freePort() + "/'down'keep.zip'true'false'null'out");
        write(new File(home, "down/keep.zip"), "not a zip");
        run(home, Main.class.getName());
        assertEquals("not a zip", read(new File(home, "down/keep.zip")));
    }

    @Test
    public void keepsWorkingFileWhenDownloadBreaksOff() throws Exception {
        // NO makes the site report a differing file, and null makes the check fail with 404; in
        // both cases the broken download must not replace the working file.
        for (String check : new String[] {"NO", null}) {
            File home = home("null'" + breakingSite(check) + "'b'app.sh'false'false'null'null");
            write(new File(home, "b/app.sh"), "working");
            run(home, Main.class.getName());
            assertEquals("working", read(new File(home, "b/app.sh")));
        }
    }

    /** A site whose check.php answers check (404 when null), and whose files break off after 10 of 1000 bytes. */
    private static String breakingSite(String check) throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String request = in.readLine();
                    // The request headers are read up to the blank line before answering, so the
                    // response is not sent mid-request.
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    // Files announce 1000 bytes but send only 10 before the socket closes, so the
                    // client sees the body end early.
                    String response = !request.contains("check.php") ? "200 OK\r\nContent-Length: 1000\r\n\r\n0123456789"
                            : check == null ? "404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            : "200 OK\r\nContent-Length: " + check.length() + "\r\n\r\n" + check;
                    // Connection: close is placed right after the status line, ahead of the other
                    // headers.
                    s.getOutputStream().write(("HTTP/1.1 " + response.replaceFirst("\r\n", "\r\nConnection: close\r\n")).getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // As a daemon, the accept loop does not keep the test JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return "http://localhost:" + socket.getLocalPort() + "/";
    }

    private File run(String config) throws Exception {
        return run(home(config), Main.class.getName());
    }

    /** Runs mainClass in a child JVM whose home is home, and waits for it to end by itself. */
    private static File run(File home, String mainClass, String... args) throws Exception {
        // The child gets the test classpath, so test classes such as Mainclass are loadable, and
        // user.home points the program at the temporary home.
        String[] command = {java(), "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass};
        Process p = new ProcessBuilder(concat(command, args)).redirectErrorStream(true)
                .redirectOutput(new File(home.getParentFile(), home.getName() + ".log")).start();
        // The run must end by itself within 60 seconds; a program still waiting, for example on an
        // open window, fails the test.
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

    /**
     * Returns a new array holding a's elements followed by b's, used to append the main class's
     * arguments to the command.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Writes one entry per map key; an entry whose name has a folder part gets no separate
     * directory entry.
     */
    private static void zip(File file, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first so paths such as tempUPD/config.cfg can be written into
        // a fresh home.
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
        // The port is only reserved while this socket is open; it is closed before the caller uses
        // the number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
