// Stands in for the ERP platform's query filter: one condition (property path, operator, value)
// followed by nested filters joined with and/or, evaluated left to right against stored objects.
// Paths go through references (stored objects or raw ids), entry rows and multi-value rows
// ("sbb.fbasedataid.id"); a condition holds when any value reached by the path satisfies it.
// Values compare loosely: "123" equals 123L, an object equals its id.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class QFilter {

    private static final String FTLIKE = "ftlike";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Holds when any of the properties contains any of the values. */
    public static QFilter ftlikeMultiValue(String[] values, String[] properties) {
        return new QFilter(String.join(",", properties), FTLIKE, values);
    }

    public QFilter and(QFilter f) {
        nests.add(new QFilterNest(f, true));
        return this;
    }

    public QFilter or(QFilter f) {
        nests.add(new QFilterNest(f, false));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<QFilterNest> getNests(boolean b) {
        return nests;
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

    public QFilter __copy(boolean b) {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.filter.__copy(b), nest.and));
        }
        return copy;
    }

    /**
     * Stand-in: whether an object passes every filter (null filters and arrays pass). When entry is
     * given, paths starting with it are read from that one row (null: the object has no rows).
     */
    public static boolean matches(QFilter[] filters, DynamicObject obj, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stand-in: every value a dotted path reaches from an object (one per entry row on the way; null
     * when it reaches nothing). References are followed to their stored objects.
     */
    public static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject row) {
        String[] segs = path.trim().split("\\.");
        List<Object> out = new ArrayList<>();
        if (entry != null && segs[0].equalsIgnoreCase(entry)) {
            collect(row, segs, 1, out, true);
        } else {
            collect(obj, segs, 0, out, true);
        }
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, List<Object> out, boolean owned) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, segs, i, out, true);
            }
            return;
        }
        if (cur == null) {
            out.add(null);
            return;
        }
        if (!(cur instanceof DynamicObject) && i == segs.length - 1 && "id".equalsIgnoreCase(segs[i])) {
            out.add(cur);
            return;
        }
        DynamicObject obj = owned ? (DynamicObject) cur : DB.findById(cur);
        if (obj == null && cur instanceof DynamicObject) {
            obj = (DynamicObject) cur;
        }
        collect(obj == null ? null : obj.get(segs[i]), segs, i + 1, out, false);
    }

    private boolean test(DynamicObject obj, String entry, DynamicObject row) {
        boolean result = property == null || property.isEmpty() || testOwn(obj, entry, row);
        for (QFilterNest nest : nests) {
            result = nest.and ? result && nest.filter.test(obj, entry, row) : result || nest.filter.test(obj, entry, row);
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, String entry, DynamicObject row) {
        String op = cp == null ? "" : cp.trim().toLowerCase(Locale.ROOT);
        // A word matches here by a plain, case-sensitive substring test on the value's text, not
        // by the platform's full-text search in the database.
        if (FTLIKE.equals(op)) {
            for (String p : property.split(",")) {
                for (Object v : values(obj, p, entry, row)) {
                    for (Object word : list(value)) {
                        if (v != null && word != null && v.toString().contains(word.toString())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        List<Object> found = values(obj, property, entry, row);
        switch (op) {
            case "=":
                return anyEqual(found, Collections.singletonList(value));
            case "!=":
            case "<>":
                return !anyEqual(found, Collections.singletonList(value));
            case "in":
                return anyEqual(found, list(value));
            case "not in":
                return !anyEqual(found, list(value));
            case "is null":
                return found.contains(null);
            case "is not null":
                return !found.contains(null);
            case ">=":
            case "<=":
            case ">":
            case "<":
                for (Object v : found) {
                    Integer c = compare(v, value);
                    if (c != null && (op.startsWith(">") ? c > 0 : c < 0) || c != null && c == 0 && op.endsWith("=")) {
                        return true;
                    }
                }
                return false;
            default:
                // Operators that the platform's QCP also offers but this switch lacks, such as
                // "like", end here and throw, while the platform turns them into SQL.
                throw new KDBizException("Filter operator not supported by the platform stand-in: " + cp);
        }
    }

    private static boolean anyEqual(List<Object> found, List<Object> wanted) {
        for (Object v : found) {
            for (Object w : wanted) {
                if (looseEquals(v, w)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Object> list(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean looseEquals(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }

    /** Dates by time, numbers (or a number and a numeric text) by value, texts as texts; null when not comparable. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.append(nest.and ? " and " : " or ").append(nest.filter);
        }
        return sb.append(')').toString();
    }

    public static class QFilterNest {

        private final QFilter filter;
        private final boolean and;

        QFilterNest(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }
    }
}
