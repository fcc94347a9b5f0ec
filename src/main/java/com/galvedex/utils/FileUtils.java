package com.galvedex.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * File helpers that log a failure instead of throwing it.
 */
public class FileUtils {

    private static Logger logger = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Copies the source directory's content (or the source file) into the target directory,
     * creating it when needed. A failure is logged.
     */
    public static void copyFiles(File source, String targetDirectory) {
        // Nothing is returned or thrown on failure, so success shows only in the target directory.
        try {
            if (source.isDirectory()) {
                // Copies the content into the target, not the source directory itself. Files of
                // the same name already there are overwritten.
                org.apache.commons.io.FileUtils.copyDirectory(source, new File(targetDirectory));
            } else {
                org.apache.commons.io.FileUtils.copyFileToDirectory(source, new File(targetDirectory));
            }
        } catch (IOException e) {
            logger.error("Cannot copy " + source + " to " + targetDirectory, e);
        }
    }

    /**
     * The content of the file as UTF-8 text, or null when it cannot be read.
     */
    public static String getFileContent(String path) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(new File(path), "UTF-8");
        } catch (IOException e) {
            logger.error("Cannot read file " + path, e);
            // Null marks a read failure. An empty file gives an empty string.
            return null;
        }
    }
}
