/*
 * Bundles an int value, a text label and an enabled flag. The constructor assigns the fields and
 * then sets them again through the setters (value, then label, then enabled), so an overriding
 * setter runs during construction.
 */
package cn.dalbenor.luggage_tag.model;

public class Reading {
    public Reading(int value, String label, boolean enabled) {
        this.value = value;
        this.label = label;
        this.enabled = enabled;
        setValue(value);
        setLabel(label);
        setEnabled(enabled);
    }

    int value;
    String label;
    boolean enabled;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
