/*
 * Picks one root folder in init and hands out named subfolders under it, creating each one again
 * on every request. Before init, getStorageDir throws. The subfolder getters then resolve against
 * the working directory, because File accepts a null parent.
 */
package cn.dalbenor.util;

import android.content.Context;

import java.io.File;

/**
 * Folders under the app's external files folder, or its internal files folder when that is
 * unavailable. init must run first.
 */
public class StorageUtil {
    static File rootDir;

    public static void init(Context context) {
        // getExternalFilesDir returns null when shared storage is not available, hence the
        // internal fallback.
        rootDir = context.getExternalFilesDir(null);
        if (rootDir == null) {
            rootDir = context.getFilesDir();
        }
    }

    public static String getStorageDir() {
        return rootDir.getAbsolutePath();
    }

    public static void ensureDir(String path) {
        // The boolean from mkdirs is ignored, so an existing folder and a failure look the same to
        // the caller.
        new File(path).mkdirs();
    }

    /** Crash logs. */
    public static File getDirectory() {
        return getSubDir("CrashLog");
    }

    public static File getPhotoDirectory() {
        return getSubDir("Photo");
    }

    public static String getAudioDirPath() {
        return getSubDir("Audio").getAbsolutePath();
    }

    public static String getVideoDirPath() {
        return getSubDir("Video").getAbsolutePath();
    }

    /** Created if absent; the path has no trailing separator. */
    static File getSubDir(String name) {
        File dir = new File(rootDir, name);
        // mkdirs also creates missing parents, so the subfolder appears even if the root folder
        // did not exist yet.
        dir.mkdirs();
        return dir;
    }
}
