/*
 * Holds the string keys that screens and preferences share, plus the alert sound names. Several
 * constants are aliases of one value. Code that uses either name therefore reads and writes the
 * same intent extra or preference entry.
 */
package cn.dalbenor.luggage_tag.model;

public class AppConstants {
    // Intent extras: the tag's MAC and its name, one key each under several names.
    public static final String EXTRA_MAC = "extra_mac";
    /**
     * These aliases are the same string, so an extra put under EXTRA_TAG_ID is found by a lookup
     * with EXTRA_MAC or EXTRA_DEVICE_ID; giving one a different meaning needs a new string.
     */
    public static final String EXTRA_TAG_ID = EXTRA_MAC;
    public static final String EXTRA_TAG_MAC = EXTRA_MAC;
    public static final String EXTRA_DEVICE_ID = EXTRA_MAC;
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_TAG_NAME = EXTRA_NAME;
    public static final String EXTRA_DEVICE_NAME = EXTRA_NAME;

    // Preference keys.
    public static final String KEY_BOOL_FIRST = "key_bool_first";
    public static final String KEY_BOOL_SECOND = "key_bool_second";
    public static final String KEY_BOOL_THIRD = "key_bool_third";
    public static final String KEY_BOOL_FOURTH = "key_bool_fourth";
    public static final String KEY_BOOL_FIFTH = "key_bool_fifth";
    public static final String KEY_BOOL_SIXTH = "key_bool_sixth";
    public static final String KEY_INT_FIRST = "key_int_first";
    public static final String KEY_INT_SECOND = "key_int_second";
    public static final String KEY_INT_THIRD = "key_int_third";
    public static final String KEY_STRING_FIRST = "key_string_first";
    public static final String KEY_STRING_SECOND = "key_string_second";
    public static final String DEFAULT_STRING_FIRST = "default";
    public static final String KEY_MAP_TYPE = "key_map_type";
    public static final String KEY_RECONNECT_TIME = "key_reconnect_time";
    public static final String KEY_VIBRATION = "key_vibration";
    /**
     * Same key as KEY_VIBRATION, so both names refer to one stored setting.
     */
    public static final String VIBRATE_ENABLED_KEY = KEY_VIBRATION;
    public static final String KEY_FLASH_LIGHT = "key_flash_light";

    // Alert sound names; UiUtils.getRingtoneRes maps RING01_NAME..RING04_NAME to raw ring01..ring04.
    public static final String ALERT_SOUND_1 = "Ringtone 1";
    public static final String ALERT_SOUND_2 = "Ringtone 2";
    public static final String ALERT_SOUND_3 = "Ringtone 3";
    public static final String ALERT_SOUND_4 = "Ringtone 4";
    public static final String RING01_NAME = ALERT_SOUND_1;
    public static final String RING02_NAME = ALERT_SOUND_2;
    public static final String RING03_NAME = ALERT_SOUND_3;
    public static final String RING04_NAME = ALERT_SOUND_4;
    public static final String DEFAULT_ALERT_SOUND = ALERT_SOUND_1;
    /**
     * Differs from the four ringtone names, so a string comparison never mistakes it for one of
     * them.
     */
    public static final String NO_ALERT_SOUND = "No Sound";
    /**
     * Android never assigns resource id 0, so it can mark the absence of a sound resource.
     */
    public static final int NO_RINGTONE = 0;
    /**
     * These two pair the No Sound name with resource id 0, the same way each ringtone name pairs
     * with its raw resource.
     */
    public static final String RING_EXTRA_NAME = NO_ALERT_SOUND;
    public static final int RING_EXTRA_RES = NO_RINGTONE;
}
