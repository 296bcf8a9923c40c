/*
 * Platform stand-in: org services over bos_org rows in the store (parent: the parent org,
 * iscompany: the org is a company).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class OrgUnitServiceHelper {
    /** The company that the org belongs to (the org itself or its nearest company ancestor). */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Set<Object> seen = new LinkedHashSet<>();
        DynamicObject org = Store.load("bos_org", Values.pk(orgId));
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                company.put("number", org.get("number"));
                company.put("name", org.get("name"));
                return company;
            }
            org = Store.load("bos_org", org.get("parent_id"));
        }
        return null;
    }

    /** The orgs under the given orgs at any depth, with the given orgs when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewType, List<Long> orgIds, boolean includeSelf) {
        return getSubOrgLimitLevel(orgIds, Integer.MAX_VALUE, includeSelf);
    }

    /** The orgs under the given orgs down to the given number of levels, with the given orgs when includeSelf. */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf) {
            out.addAll(orgIds);
        }
        List<Long> current = new ArrayList<>(orgIds);
        for (int depth = 0; depth < level && !current.isEmpty(); depth++) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : Store.list("bos_org")) {
                Object parent = Values.pk(org.get("parent_id"));
                Long id = (Long) Values.pk(org.getPkValue());
                if (parent != null && current.contains(parent) && out.add(id)) {
                    next.add(id);
                }
            }
            current = next;
        }
        return new ArrayList<>(out);
    }
}
