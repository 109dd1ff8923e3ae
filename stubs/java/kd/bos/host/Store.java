// Stand-in for the host platform's database and ORM: one in-memory store per JVM, keyed by entity
// and id. Loads return copies with basedata resolved on read; queries take select lists with
// paths and "as" aliases, expand entry rows, apply QFilter trees, order by and top.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Store INSTANCE = new Store();
    private static final long FIRST_ID = 1_000_000L;
    private static final Pattern CONSTANT = Pattern.compile("\\d+");

    /**
     * Each table is a LinkedHashMap, so find and query return rows in the order of their first
     * save, and saving an existing id again keeps its place; a SQL database promises no row order
     * without order by.
     */
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(FIRST_ID);
    private final Map<String, List<Map<String, Object>>> attachments = new HashMap<>();
    private final Map<String, Long> numbers = new HashMap<>();

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        tables.clear();
        attachments.clear();
        numbers.clear();
        ids.set(FIRST_ID);
    }

    /** The attachments of a form's row in one attachment panel (the live list). */
    public synchronized List<Map<String, Object>> attachments(String formId, Object pk, String panelKey) {
        return attachments.computeIfAbsent(formId + "|" + toId(pk) + "|" + panelKey, k -> new ArrayList<>());
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** The next number of a numbering sequence (1, 2, ...). */
    public synchronized long nextNumber(String sequence) {
        return numbers.merge(sequence, 1L, Long::sum);
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || "".equals(pk.toString().trim())) {
            return 0L;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    /** A copy of the stored row, or null when there is none. */
    public synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = table(entity).get(toId(pk));
        return row == null ? null : copy(row);
    }

    public synchronized Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), copy(obj));
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    public synchronized void delete(String entity, Object pk) {
        table(entity).remove(toId(pk));
    }

    private void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getDataEntityType().findProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** Copies a row; basedata keeps only the referenced id, entries are copied row by row. */
    static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            DynamicProperty p = src.getDataEntityType().findProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src2 = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src2.getDynamicObjectType(), dst);
                for (DynamicObject row : src2) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.rawValues().put(e.getKey(), v);
        }
        return dst;
    }

    /** Copies of every stored row of the entity that matches all filters. */
    public synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            for (Map<String, DynamicObject> ctx : contexts(row, type, filters, Collections.<String>emptyList())) {
                if (matches(row, type, ctx, filters)) {
                    out.add(row);
                    break;
                }
            }
        }
        return out;
    }

    /** A flat query: one row per main row (or per entry row when entry fields are named). */
    public synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> select = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+(?:as\\s+)?");
            if (!parts[0].isEmpty()) {
                select.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        List<String> paths = new ArrayList<>();
        for (String[] s : select) {
            paths.add(s[0]);
        }
        for (String[] o : order) {
            paths.add(o[0]);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] s : select) {
            rowType.addProperty(new DynamicProperty(s[1], "any"));
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            for (Map<String, DynamicObject> ctx : contexts(row, type, filters, paths)) {
                if (!matches(row, type, ctx, filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(rowType);
                for (String[] s : select) {
                    out.rawValues().put(s[1], timestamp(first(eval(row, type, s[0], ctx))));
                }
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = first(eval(row, type, order.get(i)[0], ctx));
                }
                found.add(new Object[] {out, keys});
            }
        }
        if (!order.isEmpty()) {
            found.sort((a, b) -> {
                for (int i = 0; i < order.size(); i++) {
                    int c = compareForSort(((Object[]) a[1])[i], ((Object[]) b[1])[i]);
                    if (c != 0) {
                        return "desc".equals(order.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) f[0]);
        }
        return result;
    }

    /** Query rows carry dates as the database driver returns them: java.sql.Timestamp. */
    private static Object timestamp(Object v) {
        return v instanceof Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((Date) v).getTime()) : v;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    // ---- entry expansion ----

    private static List<Map<String, DynamicObject>> contexts(DynamicObject row, DynamicObjectType type, QFilter[] filters, List<String> paths) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    collectPaths(f, all);
                }
            }
        }
        List<String> entryKeys = new ArrayList<>();
        for (String path : all) {
            DynamicObjectType t = type;
            String prefix = "";
            for (String seg : path.split("\\.")) {
                DynamicProperty p = t.findProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
                if (!entryKeys.contains(prefix)) {
                    entryKeys.add(prefix);
                }
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            }
        }
        entryKeys.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String key : entryKeys) {
            int dot = key.lastIndexOf('.');
            String parentKey = dot < 0 ? null : key.substring(0, dot);
            String seg = key.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject parent = parentKey == null ? row : ctx.get(parentKey);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(seg);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(key, null);
                    next.add(c);
                } else {
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(key, r);
                        next.add(c);
                    }
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static void collectPaths(QFilter f, List<String> out) {
        out.add(f.getProperty());
        for (Object[] nest : f.getNests()) {
            collectPaths((QFilter) nest[1], out);
        }
    }

    // ---- path evaluation ----

    /** The values a path reaches from a row; several where it runs through an unbound entry. */
    static List<Object> eval(DynamicObject row, DynamicObjectType type, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        if (CONSTANT.matcher(path).matches()) {
            out.add(path); // a constant, as in "1=1"
            return out;
        }
        eval(row, type, path.split("\\."), 0, "", ctx, out);
        return out;
    }

    private static void eval(DynamicObject obj, DynamicObjectType type, String[] segs, int i, String prefix,
                             Map<String, DynamicObject> ctx, List<Object> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicProperty p = type.findProperty(seg);
        if (p == null && last && seg.endsWith("_id")) {
            p = type.findProperty(seg.substring(0, seg.length() - 3));
            if (p instanceof BasedataProp) {
                Object ref = obj.get(p.getName());
                out.add(ref == null ? 0L : Store.toId(ref));
                return;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("No field " + String.join(".", segs) + " on " + type.getName());
        }
        if (p instanceof EntryProp) {
            String key = prefix.isEmpty() ? seg : prefix + "." + seg;
            DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            List<DynamicObject> rows = ctx != null && ctx.containsKey(key)
                    ? Collections.singletonList(ctx.get(key)) : obj.getDynamicObjectCollection(seg);
            if (rows.isEmpty() || last) {
                out.add(null);
                return;
            }
            for (DynamicObject r : rows) {
                if (r == null) {
                    out.add(null);
                } else {
                    eval(r, rowType, segs, i + 1, key, ctx, out);
                }
            }
            return;
        }
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            // multi-select basedata: rows holding the reference in fbasedataid
            DynamicObjectCollection refs = (DynamicObjectCollection) v;
            if (refs.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : refs) {
                DynamicObject ref = (DynamicObject) r.get("fbasedataid");
                if (last || ref == null) {
                    out.add(ref == null ? null : ref.getPkValue());
                } else {
                    eval(ref, ref.getDataEntityType(), segs, i + 1, "", null, out);
                }
            }
            return;
        }
        if (p instanceof BasedataProp) {
            DynamicObject ref = (DynamicObject) v;
            if (last) {
                out.add(ref == null ? 0L : ref.getPkValue());
            } else if (ref == null) {
                out.add(null);
            } else {
                eval(ref, ref.getDataEntityType(), segs, i + 1, "", null, out);
            }
            return;
        }
        out.add(last ? v : null);
    }

    // ---- filter evaluation ----

    private static boolean matches(DynamicObject row, DynamicObjectType type, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(row, type, ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject row, DynamicObjectType type, Map<String, DynamicObject> ctx, QFilter f) {
        boolean result = false;
        for (Object v : eval(row, type, f.getProperty(), ctx)) {
            if (compare(v, f.getCP(), f.getValue())) {
                result = true;
                break;
            }
        }
        for (Object[] nest : f.getNests()) {
            boolean other = test(row, type, ctx, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** Equality as the database sees it: numbers by value, booleans against 1/0, ids against rows. */
    public static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof String || a instanceof String && b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return asBoolean(a) == asBoolean(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    private static boolean asBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings("unchecked")
    private static int order(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof BigDecimal && !(b instanceof BigDecimal)) {
            b = new BigDecimal(b.toString().trim());
        } else if (b instanceof BigDecimal && !(a instanceof BigDecimal)) {
            a = new BigDecimal(a.toString().trim());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    public static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort below every value, so they come first in ascending order and last in
            // descending order; databases differ on where nulls go, and SQL lets a query choose.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return order(a, b);
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    private static boolean compare(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
                // Null equals null here, so "=" against a null value matches a null field; in SQL
                // any comparison with NULL is unknown and drops the row.
                return same(v, expected);
            case "!=":
            case "<>":
                // A null field passes "!=" or "<>" against any non-null value, where SQL would
                // treat the comparison as unknown and drop the row.
                return !same(v, expected);
            case ">":
                return v != null && expected != null && order(v, expected) > 0;
            case ">=":
                return v != null && expected != null && order(v, expected) >= 0;
            case "<":
                return v != null && expected != null && order(v, expected) < 0;
            case "<=":
                return v != null && expected != null && order(v, expected) <= 0;
            case "in":
                return inValues(v, expected);
            case "not in":
                // A null field passes "not in" unless the list itself holds null; in SQL, NULL NOT
                // IN (...) is unknown and drops the row.
                return !inValues(v, expected);
            case "like":
                return v != null && like(v.toString(), String.valueOf(expected));
            case "not like":
                // A null field passes "not like", where SQL would give unknown and drop the row.
                return v == null || !like(v.toString(), String.valueOf(expected));
            case "is null":
                // A blank or space-only string counts as null here, as does null itself; in
                // standard SQL an empty string is not NULL.
                return blank(v);
            case "is not null":
                return !blank(v);
            default:
                throw new IllegalArgumentException("Unsupported comparison " + cp);
        }
    }

    private static boolean inValues(Object v, Object expected) {
        Collection<?> values;
        if (expected instanceof Collection) {
            values = (Collection<?>) expected;
        } else if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
            values = list;
        } else {
            values = Arrays.asList(expected);
        }
        for (Object e : values) {
            if (same(v, e)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // Matching always ignores case, and '%' and '_' are always wildcards with no escape
        // character; in a database, case sensitivity depends on the collation, and LIKE can take
        // an ESCAPE clause.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }
}
