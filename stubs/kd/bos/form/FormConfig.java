/* Platform stand-in: the configuration of a form: its caption and the app it belongs to. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    private String appId;

    public FormConfig(LocaleString caption, String appId) {
        this(caption);
        this.appId = appId;
    }

    /** The app the form belongs to ("app" of its metadata), or null. */
    public String getAppId() {
        return appId;
    }
}
