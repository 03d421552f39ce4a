/*
 * A paired tag as TagDao maps it to a dbt_tags row; markedForDelete is stored as a text flag.
 */
package cn.dalbenor.luggage_tag.model;

public class Tag {
    public String mac;
    public String name;
    public boolean markedForDelete = false;

    public Tag() {
    }

    public Tag(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }
}
