/*
 * Per-tag alarm options, which SettingsDao stores as text in a dbt_sttings row keyed by mac.
 */
package cn.dalbenor.luggage_tag.model;

import cn.dalbenor.util.ByteUtil;

public class Settings2 {
    public String mac;
    public boolean alarmOnReturn;
    public boolean alarmOnOutOfRange;
    public int alertTime;
    public double alertDistance = ByteUtil.feetToMeters(30);
    public String alertSound;
}
