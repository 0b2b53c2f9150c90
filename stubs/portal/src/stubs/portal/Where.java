// Stand-in for a feature service's SQL where-clause evaluation (used by the portal stand-in's queries).
package stubs.portal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A parsed where clause: comparisons (= <> != < > <= >=), IN, LIKE, IS [NOT] NULL, BETWEEN, AND, OR,
 * NOT, parentheses, UPPER/LOWER, numbers, 'strings' with doubled quotes, TIMESTAMP/DATE literals (UTC,
 * compared as epoch milliseconds) and "quoted" or bare field names. Field values are looked up by the
 * row function; Calendar and Date values count as epoch milliseconds, GUIDs match with or without braces.
 */
public final class Where {
    private static final Pattern GUID = Pattern.compile("\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\}?");

    private interface Node { Object eval(Function<String, Object> row); }

    private final Node root;
    private final Set<String> fields = new LinkedHashSet<>();
    private final List<String> tokens;
    private int pos;

    private Where(String clause) {
        tokens = tokenize(clause == null ? "" : clause);
        if (tokens.isEmpty()) {
            root = row -> Boolean.TRUE;
        } else {
            root = or();
            if (pos < tokens.size()) throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in where clause");
        }
    }

    /** Parses a clause; a blank clause matches every row. Throws IllegalArgumentException on bad syntax. */
    public static Where parse(String clause) { return new Where(clause); }

    /** The field names the clause names (as written, unquoted). */
    public Set<String> fields() { return fields; }

    public boolean test(Function<String, Object> row) { return Boolean.TRUE.equals(root.eval(row)); }

    // ---- parser ----

    private String peek() { return pos < tokens.size() ? tokens.get(pos) : null; }

    private boolean accept(String keyword) {
        String t = peek();
        if (t != null && t.equalsIgnoreCase(keyword)) { pos++; return true; }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) throw new IllegalArgumentException("Expected '" + keyword + "' in where clause");
    }

    private Node or() {
        Node left = and();
        while (accept("OR")) {
            Node l = left, r = and();
            left = row -> Boolean.TRUE.equals(l.eval(row)) || Boolean.TRUE.equals(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("AND")) {
            Node l = left, r = not();
            left = row -> Boolean.TRUE.equals(l.eval(row)) && Boolean.TRUE.equals(r.eval(row));
        }
        return left;
    }

    private Node not() {
        if (accept("NOT")) {
            Node inner = not();
            return row -> !Boolean.TRUE.equals(inner.eval(row));
        }
        return predicate();
    }

    private Node predicate() {
        if ("(".equals(peek())) {
            int start = pos;
            try {
                pos++;
                Node inner = or();
                expect(")");
                if (!isComparison(peek())) return inner;
            } catch (IllegalArgumentException e) {
                // not a grouped condition
            }
            pos = start; // a parenthesised operand, e.g. (A) = 1
        }
        Node left = operand();
        boolean negate = accept("NOT");
        if (accept("IN")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do { items.add(operand()); } while (accept(","));
            expect(")");
            return row -> {
                Object v = left.eval(row);
                if (v == null) return false;
                for (Node item : items) if (compare(v, item.eval(row)) == 0) return !negate;
                return negate;
            };
        }
        if (accept("LIKE")) {
            Node pattern = operand();
            return row -> {
                Object v = left.eval(row), p = pattern.eval(row);
                if (v == null || p == null) return false;
                return like(text(v), text(p)) != negate;
            };
        }
        if (accept("BETWEEN")) {
            Node low = operand();
            expect("AND");
            Node high = operand();
            return row -> {
                Object v = left.eval(row);
                if (v == null) return false;
                return (compare(v, low.eval(row)) >= 0 && compare(v, high.eval(row)) <= 0) != negate;
            };
        }
        if (negate) throw new IllegalArgumentException("Expected IN, LIKE or BETWEEN after NOT");
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return row -> (left.eval(row) == null) != not;
        }
        String op = peek();
        if (!isComparison(op)) throw new IllegalArgumentException("Expected a comparison in where clause");
        pos++;
        Node right = operand();
        return row -> {
            Object a = left.eval(row), b = right.eval(row);
            if (a == null || b == null) return false;
            int c = compare(a, b);
            switch (op) {
                case "=": return c == 0;
                case "<>": case "!=": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                default: return c >= 0;
            }
        };
    }

    private static boolean isComparison(String t) {
        return t != null && (t.equals("=") || t.equals("<>") || t.equals("!=") || t.equals("<") || t.equals(">") || t.equals("<=") || t.equals(">="));
    }

    private Node operand() {
        String t = peek();
        if (t == null) throw new IllegalArgumentException("Where clause ends too early");
        pos++;
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> s;
        }
        if (t.equals("-") || t.equals("+")) {
            Node n = operand();
            return row -> {
                Object v = n.eval(row);
                return v instanceof Double && t.equals("-") ? -(Double) v : v;
            };
        }
        if (Character.isDigit(t.charAt(0)) || (t.charAt(0) == '.' && t.length() > 1)) {
            Double d = Double.valueOf(t);
            return row -> d;
        }
        if (t.equals("(")) {
            Node inner = operand();
            expect(")");
            return inner;
        }
        if (t.startsWith("\"")) return field(t.substring(1, t.length() - 1));
        String upper = t.toUpperCase(Locale.US);
        if ((upper.equals("TIMESTAMP") || upper.equals("DATE")) && peek() != null && peek().startsWith("'")) {
            String literal = tokens.get(pos++);
            Double ms = (double) parseDate(literal.substring(1, literal.length() - 1));
            return row -> ms;
        }
        if (upper.equals("NULL")) return row -> null;
        if ((upper.equals("UPPER") || upper.equals("LOWER")) && "(".equals(peek())) {
            pos++;
            Node inner = operand();
            expect(")");
            boolean up = upper.equals("UPPER");
            return row -> {
                Object v = inner.eval(row);
                if (v == null) return null;
                return up ? text(v).toUpperCase(Locale.US) : text(v).toLowerCase(Locale.US);
            };
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') throw new IllegalArgumentException("Unexpected '" + t + "' in where clause");
        return field(t);
    }

    private Node field(String name) {
        fields.add(name);
        return row -> value(row.apply(name));
    }

    // ---- values ----

    private static Object value(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Calendar) return (double) ((Calendar) v).getTimeInMillis();
        if (v instanceof Date) return (double) ((Date) v).getTime();
        if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
        return v == null || JSONObject.NULL.equals(v) ? null : v.toString();
    }

    private static String text(Object v) {
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) return Long.toString(((Double) v).longValue());
        return v.toString();
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) return Double.compare((Double) a, (Double) b);
        if (a instanceof Double || b instanceof Double) {
            try {
                double x = a instanceof Double ? (Double) a : Double.parseDouble(a.toString().trim());
                double y = b instanceof Double ? (Double) b : Double.parseDouble(b.toString().trim());
                return Double.compare(x, y);
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        String x = a.toString(), y = b.toString();
        if (GUID.matcher(x).matches() || GUID.matcher(y).matches()) {
            x = x.replace("{", "").replace("}", "").toUpperCase(Locale.US);
            y = y.replace("{", "").replace("}", "").toUpperCase(Locale.US);
        }
        return x.compareTo(y);
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /** Parses 'yyyy-MM-dd[ HH:mm:ss[.SSS]]' as UTC epoch milliseconds. */
    static long parseDate(String s) {
        s = s.trim();
        if (s.length() <= 10) return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        String pattern = s.contains(".") ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
        return LocalDateTime.parse(s.replace('T', ' '), DateTimeFormatter.ofPattern(pattern)).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    // ---- tokens ----

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            int start = i;
            if (c == '\'') {
                i++;
                while (true) {
                    if (i >= n) throw new IllegalArgumentException("Unterminated string in where clause");
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < n && s.charAt(i + 1) == '\'') { i += 2; continue; }
                        i++;
                        break;
                    }
                    i++;
                }
            } else if (c == '"') {
                i = s.indexOf('"', i + 1);
                if (i < 0) throw new IllegalArgumentException("Unterminated name in where clause");
                i++;
            } else if (c == '<' || c == '>' || c == '!') {
                i++;
                if (i < n && (s.charAt(i) == '=' || (c == '<' && s.charAt(i) == '>'))) i++;
            } else if (c == '=' || c == '(' || c == ')' || c == ',' || c == '-' || c == '+') {
                i++;
            } else if (Character.isDigit(c) || c == '.') {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == 'E' || s.charAt(i) == 'e'
                        || ((s.charAt(i) == '-' || s.charAt(i) == '+') && (s.charAt(i - 1) == 'E' || s.charAt(i - 1) == 'e')))) i++;
                // drop a Java-style suffix such as 5L or 2.5f
                if (i < n && "LlFfDd".indexOf(s.charAt(i)) >= 0 && (i + 1 >= n || !Character.isLetterOrDigit(s.charAt(i + 1)))) {
                    out.add(s.substring(start, i));
                    i++;
                    continue;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) i++;
            } else {
                throw new IllegalArgumentException("Unexpected character '" + c + "' in where clause");
            }
            out.add(s.substring(start, i));
        }
        return out;
    }
}
