/*
 * Platform stand-in: the table that stores an entity's header or one of its entries. Its id is
 * what link rows (<entry>_lk_stableid) record as the source table of a conversion.
 */
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }

    /** The table id of an entity's header (key = the entity) or entry (key = the entry), the same in every run. */
    public static long tableIdOf(String entity, String key) {
        return (entity.toLowerCase() + "." + key.toLowerCase()).hashCode() & 0xffffffffL;
    }
}
