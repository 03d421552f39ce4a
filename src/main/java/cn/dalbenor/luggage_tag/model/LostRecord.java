/*
 * Describes one loss event for the tag identified by mac, in the form LostDao stores in a
 * dbt_losts row. The format methods build a Date from timeTick as epoch milliseconds and render it
 * in the default time zone. getTagName queries the database on every call.
 */
package cn.dalbenor.luggage_tag.model;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.luggage_tag.storage.TagDao;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 遗失记录
 */
public class LostRecord {
    public String mac;
    /**
     * 遗失时的时间戳
     */
    public long timeTick;
    /**
     * 遗失时的坐标
     */
    public double lat, lng;
    /**
     * 遗失时的地址
     */
    public String addr;
    public String address;

    /**
     * Has no column in dbt_losts, so records read back always start unchecked.
     */
    public boolean checked = false;

    public Date toDate() {
        return new Date(timeTick);
    }

    /**
     * 04:25 PM
     */
    public String formatTime() {
        return new SimpleDateFormat("hh:mm aa").format(toDate());
    }

    public String formatDate() {
        return new SimpleDateFormat("MM/dd/yyyy").format(toDate());
    }

    public String getTagName() {
        Tag tag = TagDao.findFirstTag(mac);
        return tag != null ? tag.name : BleService.getName();
    }
}
