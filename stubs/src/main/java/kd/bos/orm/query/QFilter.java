/*
 * Stand-in of the host platform's query filter: a property, "=" or "<>", and a value. A reference
 * property compares by the referenced record's id, a boolean one as "1" or "0".
 */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        } else if (actual instanceof Boolean) {
            actual = (Boolean) actual ? "1" : "0";
        }
        boolean equal = actual != null && value != null && Objects.equals(actual.toString(), value.toString());
        if ("=".equals(cp)) {
            return equal;
        }
        if ("<>".equals(cp)) {
            return !equal;
        }
        throw new UnsupportedOperationException("QFilter stand-in has no operator " + cp);
    }
}
