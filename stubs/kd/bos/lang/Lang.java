/* Platform stand-in: the current user's language; one language here, simplified Chinese. */
package kd.bos.lang;

public final class Lang {
    private static final Lang ZH_CN = new Lang("zh_CN");

    private final String langTag;

    private Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return ZH_CN;
    }

    public String getLangTag() {
        return langTag;
    }
}
