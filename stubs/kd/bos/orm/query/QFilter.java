/*
 * Platform stand-in: a query condition. and/or change the filter in place and return it; the
 * chain is read left to right. kd.bos.host.Query evaluates it on the stored objects. It passes to
 * another form as JSON text (toSerializedString, fromSerializedString).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter written as "property op ?" with its value, for example QFilter.of("org.id=?", 100L). */
    public static QFilter of(String expression, Object value) {
        Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*\\?\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression " + expression);
        }
        return new QFilter(m.group(1), m.group(2), value);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            chain.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            chain.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters, each as {"and" or "or", QFilter}, in the order they were added. */
    public List<Object[]> getChain() {
        return chain;
    }

    /** The filter as JSON text ({property, cp, value, chain: [[and|or, filter]]}), as it is passed to another form. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap());
    }

    /** The filter of its serialized text, as the form it was passed to reads it back. */
    public static QFilter fromSerializedString(String text) {
        return fromMap(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private static QFilter fromMap(com.alibaba.fastjson.JSONObject map) {
        QFilter filter = new QFilter(map.getString("property"), map.getString("cp"), map.get("value"));
        for (Object link : map.getJSONArray("chain")) {
            com.alibaba.fastjson.JSONArray pair = (com.alibaba.fastjson.JSONArray) link;
            filter.chain.add(new Object[]{pair.getString(0), fromMap(pair.getJSONObject(1))});
        }
        return filter;
    }

    private java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Object[]> links = new ArrayList<>();
        for (Object[] link : chain) {
            links.add(new Object[]{link[0], ((QFilter) link[1]).toMap()});
        }
        map.put("chain", links);
        return map;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] link : chain) {
            sb.append(' ').append(link[0]).append(" (").append(link[1]).append(')');
        }
        return sb.toString();
    }
}
