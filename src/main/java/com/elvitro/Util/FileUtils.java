package com.elvitro.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /** Adds content to the end of the file, making it and its folders when missing. */
    public static boolean appendFileWithFOS(String path, String content) {
        return write(path, content, true);
    }

    /** Replaces the file's content, making it and its folders when missing. */
    public static boolean writeFile(String path, String content) {
        return write(path, content, false);
    }

    private static boolean write(String path, String content, boolean append) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogG.re("write " + path + ": " + e);
            return false;
        }
    }
}
