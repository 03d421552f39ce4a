/*
 * Compares UUID strings after removing dashes, spaces, dots and commas and lowercasing. Anything
 * not 32 characters after that normalises to null, and sameUuid is false when either side is null
 * or fails to normalise.
 */
package cn.dalbenor.ble;

public class UuidUtils {      
    public static String normalizeUuid(String id){
        if (id==null || id.isEmpty()) return null;
        String data = id.replace("-","").replace(" ", "").replace(".", "").replace(",","").toLowerCase();
        if (data.length() != 32) return null;
        return data;
    }

    public static boolean sameUuid(String a, String b){
        if (a==null || b==null) return false;
        String id = normalizeUuid(a);
        return id != null && id.equals(normalizeUuid(b));
    }
}
