/*
 * Keeps a default text with its resource key and project, and turns them into the current
 * language's text through ResManager on each call.
 */
package kd.fi.er.formplugin.mobile;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本：默认文本及其资源标识、所属工程
 */
public class MultiLang {

    private final String text;
    private final String resKey;
    private final String project;

    public MultiLang(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    /** 当前语言的文本 */
    public String getLocaleValue() {
        return ResManager.loadKDString(text, resKey, project);
    }
}
