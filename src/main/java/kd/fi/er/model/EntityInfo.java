/*
 * Describes a linked bill's entity with three strings that only the nested Builder sets and that
 * are read through getters; an instance is immutable once built.
 */
package kd.fi.er.model;

/**
 * 关联单据的实体信息：实体、分录及分录上记录来源单据的字段
 */
public class EntityInfo {
    private final String entityName;
    private final String entryName;
    private final String sourceName;

    private EntityInfo(Builder builder) {
        this.entityName = builder.entityName;
        this.entryName = builder.entryName;
        this.sourceName = builder.sourceName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Each setter returns the builder for chaining; a field that is never set stays null in the
     * built object.
     */
    public static class Builder {
        private String entityName;
        private String entryName;
        private String sourceName;

        public Builder entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public Builder entryName(String entryName) {
            this.entryName = entryName;
            return this;
        }

        public Builder sourceName(String sourceName) {
            this.sourceName = sourceName;
            return this;
        }

        /**
         * Each build copies the builder's current values into a new instance, so later setter
         * calls don't change earlier results.
         */
        public EntityInfo build() {
            return new EntityInfo(this);
        }
    }
}
