/*
 * Stand-in for the host platform's query filter: "=" and "in", with and/or chained in place and
 * applied left to right. Numbers compare by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String cp;
    private final Object value;
    private Predicate<DynamicObject> condition;

    public QFilter(String property, String cp, Object value) {
        this.cp = cp;
        this.value = value;
        this.condition = row -> compare(row.get(property));
    }

    public QFilter and(QFilter filter) {
        condition = condition.and(filter::matches);
        return this;
    }

    public QFilter or(QFilter filter) {
        condition = condition.or(filter::matches);
        return this;
    }

    public boolean matches(DynamicObject row) {
        return condition.test(row);
    }

    private boolean compare(Object actual) {
        if ("=".equals(cp)) {
            return same(actual, value);
        }
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(item -> same(actual, item));
        }
        // Any compare other than "=" and "in" throws here, unlike the platform's QFilter, which
        // also takes operators such as ">" and "like".
        throw new UnsupportedOperationException("unsupported compare: " + cp);
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return Objects.equals(left, right);
    }
}
