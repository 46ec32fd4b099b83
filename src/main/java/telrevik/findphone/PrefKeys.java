package telrevik.findphone;

/**
 * Keys and defaults of the preferences file named after the package, shared by the settings
 * screen, which writes it, and mark_SensorService, which reads it on each alert.
 */
public class PrefKeys {
    public static final String KEY_ALARM = "alarm";
    public static final String KEY_FLASH = "flash";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_RINGTONE = "ringtone";
    /**
     * Both alerts are on until switched off: they are what the app is for.
     */
    public static final boolean DEFAULT_ALARM = true;
    public static final boolean DEFAULT_FLASH = true;
}
