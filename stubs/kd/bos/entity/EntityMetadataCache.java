/* Platform stand-in: entity types read from metadata/<id>.json (a loose type where none exists). */
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormMeta.get(entityName).getEntityType();
    }
}
