/*
 * Reads and writes a one-line settings file named config.cfg kept in a per-user folder called
 * tempUPD, whose location depends on the platform code from Main.getPlatform. createConfigDir must
 * run first because it is the only place that sets configDir, which every other method
 * dereferences. loadParams splits the stored line on apostrophes and copies eight fields into
 * Main's static settings, and Main.update then acts on them. writeCfg replaces the whole file with
 * the given text.
 */
package net.m98;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Config {

    /**
     * Null until createConfigDir assigns it, so readCfg, writeCfg and loadParams throw
     * NullPointerException if called earlier.
     */
    static File configDir;

    /**
     * Returns only the first line of the file; on an IOException it prints a message and returns
     * null.
     */
    public static String readCfg() {
        String strLine = null;
        try {
            FileInputStream fstream = new FileInputStream(new File(configDir.getAbsolutePath() + File.separator + "config.cfg"));
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            strLine = br.readLine();
            br.close();
        } catch (IOException e) {
            System.out.println("Ошибка");
        }
        return strLine;
    }

    public static void createConfigDir() {
        configDir = getDir();

        if (!configDir.exists()) {
            configDir.mkdirs();
        }

    }

    /**
     * Deletes any existing file and writes content with append set to false, so the file ends up
     * holding just this text; write errors are silently ignored.
     */
    public static void writeCfg(String content) {
        new MainFrame();
        System.out.println(configDir.getAbsolutePath());
        if (new File(configDir.getAbsolutePath() + File.separator + "config.cfg").exists()) {
            new File(configDir.getAbsolutePath() + File.separator + "config.cfg").delete();
        }
        try (FileWriter writer = new FileWriter(configDir.getAbsolutePath() + File.separator + "config.cfg", false)) {
            writer.write(content);
            writer.flush();
        } catch (IOException ex) {
        }
    }

    public static void loadParams() {

        if (new File(configDir.getAbsolutePath() + File.separator + "config.cfg").exists()) {

            String line = Config.readCfg();
            // The line must hold at least eight apostrophe-separated fields or the indexing below
            // throws; for example "x'u'd'a.jar'true'false's'f" gives par "x", launcher "a.jar",
            // isZip true and isStart false.
            String[] params = line.split("\\'");
            System.out.println(line);

            Main.par = params[0];
            Main.siteUrl = params[1];
            Main.dir = params[2];
            Main.launcher = params[3];
            // Only the exact lowercase text "true" turns a flag on; "TRUE" or "yes" read as false.
            Main.isZip = params[4].equals("true");
            Main.isStart = params[5].equals("true");
            Main.zipStart = params[6];
            Main.zipFolder = params[7];

            for (int i = 0; i < 8; i++) {
                System.out.println("params " + params[i]);

            }
        }
    }

    /**
     * Platform 2 prefers the root of the HOMEDRIVE drive when it exists, platform 3 nests the
     * folder under Library/Application Support, and every other code uses user.home.
     */
    public static File getDir() {
        String home = System.getProperty("user.home", "");
        String path = File.separator + "tempUPD" + File.separator;
        switch (Main.getPlatform()) {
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

}
