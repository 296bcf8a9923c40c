/* Platform stand-in: the metadata repository; a form exists when metadata/<number>.json describes it. */
package kd.bos.metadata.dao;

import kd.bos.host.FormMeta;

public class MetadataDao {
    /** The id of the form with that number (the stand-in ids a form by its number), or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormMeta.find(number) == null ? null : number;
    }
}
