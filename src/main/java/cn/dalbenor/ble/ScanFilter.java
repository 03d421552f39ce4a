/*
 * Tests a ScanResult against an optional UUID and inclusive major and minor bounds. equals
 * compares the same fields, with UUIDs normalised so differently formatted spellings of one UUID
 * compare equal.
 */
package cn.dalbenor.ble;

//扫描结果的过滤器，值为null或-1的条件不作限制
public class ScanFilter{
    public String uuid=null;
    public long minMajor = -1;
    public long maxMajor = -1;
    public long minMinor = -1;
    public long maxMinor = -1;

    public boolean matches(ScanResult d){
        // Example: minMajor 10 and maxMajor 20 accept major 10 and 20 but reject 21. A filter UUID
        // that fails to normalise matches nothing.
        return d!=null &&
                (uuid==null || UuidUtils.sameUuid(d.uuid, uuid)) &&
                    (minMajor == -1 || d.major >= minMajor) &&
                    (maxMajor == -1 || d.major <= maxMajor) &&
                    (minMinor == -1 || d.minor >= minMinor) &&
                    (maxMinor == -1 || d.minor <= maxMinor);
    }

    @Override
    public boolean equals(Object obj) {
        // self check
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ScanFilter scanFilter = (ScanFilter) obj;
        return java.util.Objects.equals(UuidUtils.normalizeUuid(uuid), UuidUtils.normalizeUuid(scanFilter.uuid)) &&
                minMajor == scanFilter.minMajor &&
                maxMajor == scanFilter.maxMajor &&
                minMinor == scanFilter.minMinor &&
                maxMinor == scanFilter.maxMinor;
    }
}
