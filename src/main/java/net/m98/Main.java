/*
 * Entry point of an updater that keeps one launcher file in sync with a web server and then
 * optionally extracts and starts it. main prepares the config folder; with a saved config it loads
 * the settings and runs update, otherwise it only shows a MainFrame. update shows the splash,
 * creates the launcher folder and a temp folder, and asks the server whether the local copy is
 * current; downloadWithMd5 handles any other reply by comparing sizes and MD5 hashes. Downloads
 * always land in the temp folder and replace the launcher only after they succeed. Settings and
 * the server reply are shared through static fields, and the program ends with System.exit.
 */
package net.m98;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

public class Main {

    /**
     * Created in update; saveUrl and start call setProgress on it, so they must run after update
     * has built it.
     */
    static Gui splash;

    static String par = "";
    static String siteUrl = "";
    static String dir = "";
    static String launcher = "";
    static boolean isZip = true;
    static boolean isStart = false;
    static String zipStart = "";
    static String zipFolder = "";
    /**
     * First line of the server reply. It stays empty when the request fails or no launcher exists
     * yet, which makes downloadWithMd5 run its size and hash check.
     */
    static String ret ="";

    public static void main(String[] args) {
        MainFrame m = new MainFrame();
        Config.createConfigDir();

        if (new File(Config.configDir.getAbsolutePath() + File.separator + "config.cfg").exists()) {
            Config.loadParams();
            update();

        } else {
            m.setVisible(true);
        }
    }

    static void update() {

        // The config stores absent values as the literal text "null"; these three are turned into
        // real nulls before use, so start skips a null par.
        if (par.equals("null")) {
            par = null;
        }
        if (zipStart.equals("null")) {
            zipStart = null;
        }
        if (zipFolder.equals("null")) {
            zipFolder = null;
        }

        System.out.println("ur" + siteUrl);
        unArchiver archiver = new unArchiver();
        splash = new Gui();
        splash.setVisible(true);
        splash.setProgress("Проверка обновлений", 0);

        // The launcher name may contain subfolders, so its parent folder is created below rather
        // than assumed to exist.
        String launcherPath = new File(getDir(), launcher).getAbsolutePath();

        File launcherFile = new File(launcherPath).getParentFile();
        File temp = new File(launcherFile + File.separator + "temp");


        System.out.println(launcherFile);
        if (!launcherFile.exists()) {
            launcherFile.mkdirs();
        }

        if (!temp.exists()) {
            temp.mkdirs();
        }

        launcherFile = new File(launcherPath);

        if (launcherFile.exists()) {


            try {
                // Sends the launcher name and its MD5 (or "0" if missing); a reply of "NO"
                // triggers a fresh download here, "YES" leaves the file alone, and any other text
                // defers to downloadWithMd5.
                URL url = new URL(siteUrl + "check.php?ver=" + launcher+"@"+md5(launcherPath));
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    ret = Objects.toString(reader.readLine(), "");
                }
                System.out.println(ret);

            } catch (IOException ex) {
                splash.setProgress("Повторное подключение к сайту", 0, Color.GREEN);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex1) {
                }
            }

            if (ret.equalsIgnoreCase("NO")) {
                File target = new File(temp, launcher);
                if (saveUrl(target.getAbsolutePath(), siteUrl + launcher, "Выполняется загрузка программы")) {
                    launcherFile.delete();
                    // The old file is deleted before the rename so the new download can take its
                    // name.
                    target.renameTo(launcherFile);
                }
            }
        }

        // Runs even when the launcher was missing; ret is then still empty, so the size check
        // downloads the file.
        downloadWithMd5(temp, launcherFile);

        if (isZip) {
            // Passes the launcher file itself as the archive, with zipFolder next to the launcher
            // as the destination.
            archiver.unZip(new File(getDir(), launcher), launcherFile.getParent() + File.separator + zipFolder);
        }

        if (isStart && isZip) {
            start(launcherFile.getParent() + File.separator + zipFolder + File.separator + zipStart);
        } else if(isStart && ! isZip) {
            start(launcherPath);
        }

        // start ends the process itself, so this pause and exit only run when nothing was
        // launched.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        System.exit(0);
    }

    /**
     * Issues a HEAD request and returns Content-Length, which is -1 when the server omits it; any
     * IOException also yields -1.
     */
    private static int tryGetFileSize(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.getInputStream();
            return conn.getContentLength();
        } catch (IOException e) {
            return -1;
        } finally {
            conn.disconnect();
        }
    }

    public static void downloadWithMd5(File tempDir, File launcherFile) {

        boolean isDownloaded = false;
        // Skipped when the server gave a definite "NO" or "YES"; the reply is compared without
        // regard to case.
        if (!ret.equalsIgnoreCase("NO") && !ret.equalsIgnoreCase("YES")) {
            File target = new File(tempDir + File.separator + launcher);

            if (target.exists()) {
                target.delete();
            }
            System.out.println(target.getAbsolutePath() + "  " + launcherFile.getAbsolutePath());


            try {
                // Downloads only when the local length differs from the server length; a missing
                // launcher has length 0, and an unknown server size of -1 always differs.
                if (launcherFile.length() != tryGetFileSize(new URL(siteUrl + launcher))) {
                    isDownloaded = saveUrl(target.getAbsolutePath(), siteUrl + launcher, "Проверка хеш-суммы");
                }

            } catch (MalformedURLException ex) {
                isDownloaded = saveUrl(target.getAbsolutePath(), siteUrl + launcher, "Проверка хеш-суммы");
            }

            try {
                System.out.println(launcherFile.length()+"  "+tryGetFileSize(new URL(siteUrl + launcher)));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // md5 returns "0" for a missing file, so when the sizes matched and no target was
            // downloaded the hashes differ but target.exists() is false and nothing is replaced.
            if (!md5(target.getAbsolutePath()).equals(md5(launcherFile.getAbsolutePath()))) {
                if (target.exists() || isDownloaded) {
                    if (target.exists()) {
                        launcherFile.delete();
                        System.out.println("delete");

                        boolean renamed = target.renameTo(launcherFile);
                        System.out.println(renamed);
                    }
                }
            }
        }
    }

    /**
     * A .jar launcher is run with this JVM's java binary, a 64 MB heap, class Mainclass and the
     * argument start, with the jar's folder as the working directory; par is not passed in that
     * case. Any other file is marked executable and run directly, with par split on whitespace, so
     * " -a  -b " becomes "-a" and "-b".
     */
    static void start(String lp) {
        splash.setProgress("Выполняется запуск программы", 0, Color.GREEN);

        List<String> commandParams = new ArrayList<String>();

        if (isJar()) {
            commandParams.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            commandParams.add("-Xmx64M");
            commandParams.add("-classpath");
            commandParams.add(lp);
            commandParams.add("Mainclass");
            commandParams.add("start");

            ProcessBuilder builder = new ProcessBuilder(commandParams);
            builder.directory(new File(lp).getParentFile());

            try {
                final Process process = builder.start();

                if (process == null) {
                    splash.setProgress("Ошибка запуска программы", 0, Color.RED);
                }
            } catch (IOException ex) {
                splash.setProgress("Ошибка запуска программы", 0, Color.RED);
            }

        } else {
            try {
                new File(lp).setExecutable(true);
                commandParams.add(new File(lp).getAbsolutePath());
                if (par != null && !par.isBlank()) {
                    commandParams.addAll(Arrays.asList(par.trim().split("\\s+")));
                }
                final Process process = Runtime.getRuntime().exec(commandParams.toArray(new String[0]));

                if (process == null) {
                    splash.setProgress("Ошибка запуска программы", 0, Color.RED);
                }
            } catch (IOException ex) {
                splash.setProgress("Ошибка запуска программы", 0, Color.RED);
            }

        }

        // Exits after 3.5 seconds without waiting for the child process.
        try {
            Thread.sleep(3500);
        } catch (InterruptedException e) {
        }
        System.exit(0);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or "0" when the file is missing or any
     * exception occurs; callers compare these strings, so two missing files compare equal.
     */
    static String md5(String filename) {
        if (!new File(filename).exists()) {
            return "0";
        }
        FileInputStream fis = null;
        DigestInputStream dis = null;
        BufferedInputStream bis = null;
        Formatter formatter = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(filename);
            bis = new BufferedInputStream(fis);
            dis = new DigestInputStream(bis, digest);
            while (dis.read() != -1) ;
            byte[] digestBytes = digest.digest();
            formatter = new Formatter();
            for (byte b : digestBytes) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        } catch (Exception e) {
            return "0";
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
            try {
                dis.close();
            } catch (Exception e) {
            }
            try {
                bis.close();
            } catch (Exception e) {
            }
            try {
                formatter.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Opens one connection to learn the size and a second stream for the data, writing in
     * 1024-byte chunks. The percentage is bytes so far times 100 divided by size; for example 512
     * of 2048 bytes shows 25 percent on an orange bar.
     */
    static boolean saveUrl(String filename, String urlString, String title) {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        long p = 0,r=0;
        try {

            URLConnection connection = new URL(urlString).openConnection();
            connection.setDefaultUseCaches(false);
            int size = connection.getContentLength();
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);
            int count;
            int BUFSIZE = 1024;
            byte data[] = new byte[BUFSIZE];

            while ((count = in.read(data, 0, BUFSIZE)) != -1) {
                r += count;
                p = r * 100 / size;
                splash.setProgress(title + " (" + p + "%)", (int)p, Color.ORANGE);

                fout.write(data, 0, count);
            }
            // A known size that does not match the bytes received counts as a failed download.
            if (size >= 0 && r != size) {
                throw new IOException("download broke off");
            }

            splash.setProgress("Загрузка завершена", 0);
            return true;
        } catch (MalformedURLException ex) {
            splash.setProgress("Не удалось выполнить загрузку", 0, Color.RED);
        } catch (IOException ex) {
            splash.setProgress("Не удалось выполнить загрузку", 0, Color.RED);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                fout.close();
            } catch (Exception e) {
            }
        }
        // Reached only on failure: the partial file is removed and false tells callers to keep the
        // existing launcher.
        new File(filename).delete();
        return false;
    }

    /**
     * Same platform rules as Config.getDir, but the folder name comes from the dir setting.
     */
    public static File getDir() {
        String home = System.getProperty("user.home", "");
        String path = File.separator + dir + File.separator;
        switch (getPlatform()) {
            case 1:
                return new File(home + path);
            case 2:
                String p1 = System.getenv("HOMEDRIVE") + File.separator;
                if (new File(p1).exists()) {
                    return new File(p1 + path);
                }
                return new File(home + path);
            case 3:
                return new File(home, "Library/Application Support/" + path);
            default:
                return new File(home + path);
        }
    }

    /**
     * Chooses the launch mode in start; the suffix check is case-sensitive.
     */
    static boolean isJar() {
        return launcher.endsWith(".jar");
    }

    /**
     * Codes by os.name, checked in this order: 2 for names with "win", 3 for "mac", 1 for Solaris
     * or SunOS, 0 for Linux or Unix, and 4 otherwise; both getDir methods treat 0 and 4 the same
     * way.
     */
    static int getPlatform() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return 2;
        }
        if (osName.contains("mac")) {
            return 3;
        }
        if (osName.contains("solaris")) {
            return 1;
        }
        if (osName.contains("sunos")) {
            return 1;
        }
        if (osName.contains("linux")) {
            return 0;
        }
        if (osName.contains("unix")) {
            return 0;
        } else {
            return 4;
        }
    }
}
