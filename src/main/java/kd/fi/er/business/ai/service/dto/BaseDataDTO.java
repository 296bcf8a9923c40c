/*
 * Immutable id and name pair for one record as the open API returns it; the id is carried as text.
 */
package kd.fi.er.business.ai.service.dto;

/**
 * 基础资料（开放接口）：id、名称
 */
public class BaseDataDTO {

    private String id;
    private String name;

    public BaseDataDTO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
