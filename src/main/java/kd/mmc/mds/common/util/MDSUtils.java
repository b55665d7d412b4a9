package kd.mmc.mds.common.util;

/**
 * Settings and text checks of the application.
 */
public class MDSUtils {

    /**
     * A system setting: the Java system property of that name, or the default when it is not set.
     */
    public static String getMdsSysConfig(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * True for null, empty and blank texts.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
