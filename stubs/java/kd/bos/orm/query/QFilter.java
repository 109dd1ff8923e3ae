// Stand-in for the host platform's QFilter: a condition tree that the in-memory store evaluates
// against entity rows (paths through basedata and entries, =, !=, >, >=, <, <=, in, not in, like,
// is null, is not null, and/or).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter from an expression "left op right"; a numeric left side is a constant ("1=1"). */
    public static QFilter of(String expression, Object... params) {
        Matcher m = Pattern.compile("\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression " + expression);
        }
        return new QFilter(m.group(1), m.group(2), m.group(3));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    /** The and/or parts joined to this filter, each {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
