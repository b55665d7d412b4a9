// Stand-in of the host platform (not the platform): a filter on dotted property paths, evaluated in Java on the
// records (and, for an entry path, on each entry row).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;

/**
 * Holds one comparison of a property path with a value plus a chain of nested filters joined by
 * and/or, and tests it through a resolver the caller supplies, while matches requires every
 * non-null filter in an array to pass. Values are first reduced to primary keys, then compared as
 * dates, booleans, numbers or text, and a pair that does not compare fails any ordering test.
 */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Every property path this filter and its nested ones name. */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        nests.forEach(n -> names.addAll(((QFilter) n[1]).getProperties()));
        return names;
    }

    /** Evaluates the filter, the resolver giving the value of a property path (nested filters from left to right). */
    public boolean test(Function<String, Object> resolver) {
        boolean result = property.matches("-?\\d+")
                ? compare(new BigDecimal(property), compare, value)
                : compare(resolver.apply(property), compare, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean matches(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean compare(Object left, String op, Object right) {
        left = plain(left);
        switch (op) {
            case "=": return same(left, right);
            case "!=":
            case "<>": return !same(left, right);
            case "in": return in(left, right);
            case "not in": return !in(left, right);
            case "like": return left != null && left.toString().matches(right.toString().replace("%", ".*").replace("_", "."));
            case "is null": return left == null || "".equals(left);
            case "is not null": return left != null && !"".equals(left);
            default:
                Integer order = order(left, plain(right));
                if (order == null) {
                    return false;
                }
                switch (op) {
                    case ">": return order > 0;
                    case ">=": return order >= 0;
                    case "<": return order < 0;
                    case "<=": return order <= 0;
                    default: throw new IllegalArgumentException("unknown compare type " + op);
                }
        }
    }

    private static boolean in(Object left, Object right) {
        Collection<?> values = right instanceof Collection ? (Collection<?>) right
                : right instanceof Object[] ? Arrays.asList((Object[]) right) : List.of(right);
        for (Object v : values) {
            if (same(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObject.Ref ? ((DynamicObject.Ref) v).getPk() : v;
    }

    private static boolean same(Object left, Object right) {
        right = plain(right);
        if (left == null || right == null) {
            return left == right || "".equals(left) || "".equals(right)
                    || (left instanceof Number && ((Number) left).longValue() == 0 && right == null)
                    || (right instanceof Number && ((Number) right).longValue() == 0 && left == null);
        }
        Integer order = order(left, right);
        return order != null ? order == 0 : left.toString().equals(right.toString());
    }

    /** Orders numbers as numbers, dates as dates and booleans against "1"/"true"; null when the two don't compare. */
    private static Integer order(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Date || right instanceof Date) {
            try {
                return DateProp.toDate(left).compareTo(DateProp.toDate(right));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return BooleanProp.toBoolean(left).equals(BooleanProp.toBoolean(right)) ? 0 : null;
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return left instanceof Number || right instanceof Number ? null : left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + compare + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
