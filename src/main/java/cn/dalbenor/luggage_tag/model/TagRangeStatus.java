/*
 * Tracks, for each tag mac, whether the tag is out of its preset range, in a static map shared by
 * the whole process. setOut, isOut and isIn work on the map alone. loadStatus merges a text file
 * into the map, and saveStatus rewrites that file from the whole map. Both resolve the file path
 * under StorageUtil.getStorageDir() on first use. The file holds one mac=out or mac=in line per
 * tag, separated by CRLF. A missing or unreadable file is reported with printStackTrace and leaves
 * the map unchanged.
 */
package cn.dalbenor.luggage_tag.model;

import android.content.Context;

import cn.dalbenor.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * 标签是否在预设范围以内
 */

public class TagRangeStatus {
    /**
     * A value of true means out. Entries reach the file only when saveStatus runs.
     */
    static HashMap<String, Boolean> statusByDevice = new HashMap<String, Boolean>();

    static String statusFilePath = null;

    static String lineSeparator = "\r\n";

    static void initStatusFile(Context context) {
        String dir = StorageUtil.getStorageDir();
        StorageUtil.ensureDir(dir);
        // The path is fixed on the first call, while the directory is re-ensured on every call.
        if (statusFilePath == null)
            statusFilePath = dir + "/TagInRangeStatus" + ".txt";
    }

    public static void setOut(String mac, boolean out) {
        statusByDevice.put(mac, out);
    }

    /**
     * A mac that was never set or loaded counts as out, so isIn returns false for it.
     */
    public static boolean isOut(String mac) {
        if (statusByDevice.containsKey(mac))
            return statusByDevice.get(mac);
        return true;
    }

    public static void loadStatus(Context context) {
        try {
            initStatusFile(context);
            File file = new File(statusFilePath);
            FileInputStream fs = new FileInputStream(file);

            // The whole file is read into one buffer sized to its length and decoded with the
            // default charset.
            byte[] buffer = new byte[(int) file.length()];
            fs.read(buffer);
            fs.close();
            String str = new String(buffer);
            String[] lines = str.split(lineSeparator);
            for (String line : lines) {
                if (line != null && line.length() > 0) {
                    String[] parts = line.split("=");
                    // Lines without exactly one '=' are skipped. Any value other than out, in any
                    // case, loads as in: AA=OUT is out and AA=x is in.
                    if (parts.length == 2) {
                        String mac = parts[0];
                        String value = parts[1];
                        statusByDevice.put(mac, value.equalsIgnoreCase("out"));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isIn(String mac) {
        return !isOut(mac);
    }

    public static void saveStatus(Context context) {
        try {
            initStatusFile(context);
            // Keys come from a shallow copy, so puts into statusByDevice during the loop do not
            // change the key set being walked.
            Set<String> macs = ((HashMap<String, Boolean>) (statusByDevice.clone
                    ())).keySet();
            String contents = "";
            for (String mac : macs) {
                boolean out = statusByDevice.get(mac);
                contents += String.format("%s=%s%s", mac, out ? "out" : "in",
                        lineSeparator);
            }
            File file = new File(statusFilePath);
            // Overwrites the file with the full map, so entries removed from the file reappear
            // only if they are still in the map.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(contents.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
