/* Platform stand-in: localized texts; one language, so the given text formatted with its arguments. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The current language (the one language here). */
    public static String getLanguage() {
        return "zh_CN";
    }
}
