/* Platform stand-in: entity types read from metadata/<id>.json (a loose type where none exists). */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormMeta.get(entityName).getEntityType();
    }

    /** The table of an entity's header (key = the entity) or of one of its entries. */
    public static TableDefine loadTableDefine(String entityName, String key) {
        return new TableDefine(TableDefine.tableIdOf(entityName, key));
    }
}
