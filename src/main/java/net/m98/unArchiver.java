/*
 * Extracts every entry of a zip file under a target folder, creating directories and replacing
 * files already there; an IOException stops extraction and prints a message, leaving entries
 * written so far in place.
 */
package net.m98;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class unArchiver {

    public void unZip(File zip, String folder) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are made for each file because an archive may list sub/b.txt with no
                    // sub/ entry before it.
                    out.getParentFile().mkdirs();
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            System.out.println("Ошибка распаковки");
        }
    }
}
