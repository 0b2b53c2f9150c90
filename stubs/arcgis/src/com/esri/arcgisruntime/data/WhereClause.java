// Stand-in for the mapping SDK (com.esri.arcgisruntime): parser and evaluator of the SQL where clauses queries take.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Comparisons (=, <>, !=, <, >, <=, >=), IS [NOT] NULL, [NOT] IN (...), [NOT] LIKE with % and _,
 * UPPER/LOWER, AND/OR/NOT, brackets, '' escapes, TIMESTAMP/DATE literals (UTC), double-quoted field
 * names. NULL compares as unknown (three-valued logic); only true passes.
 */
final class WhereClause {
  /** Field lookup; throws for an unknown field. */
  interface Row {
    Object get(String field);
  }

  private interface Expr {
    Object eval(Row row);
  }

  private static final Pattern GUID = Pattern.compile("\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\}?");

  private final Expr root;

  private WhereClause(Expr root) { this.root = root; }

  /** Null for a blank clause (all rows pass). */
  static WhereClause parse(String sql) {
    if (sql == null || sql.trim().isEmpty()) return null;
    Parser p = new Parser(tokenize(sql), sql);
    Expr e = p.or();
    if (p.pos < p.tokens.size()) throw p.error("unexpected '" + p.tokens.get(p.pos).text + "'");
    return new WhereClause(e);
  }

  boolean matches(Row row) { return Boolean.TRUE.equals(root.eval(row)); }

  // ---- tokens ---------------------------------------------------------------------------------

  private enum Kind { IDENT, QUOTED_IDENT, STRING, NUMBER, OP, LPAREN, RPAREN, COMMA }

  private static final class Token {
    final Kind kind;
    final String text;

    Token(Kind kind, String text) { this.kind = kind; this.text = text; }

    boolean is(String keyword) { return kind == Kind.IDENT && text.equalsIgnoreCase(keyword); }
  }

  private static ArcGISRuntimeException invalid(String sql, String why) {
    return new ArcGISRuntimeException(3, "Invalid where clause.", why + ": " + sql, null);
  }

  private static List<Token> tokenize(String s) {
    List<Token> out = new ArrayList<>();
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      if (c == '\'') {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
          if (i >= n) throw invalid(s, "unterminated string");
          char d = s.charAt(i++);
          if (d == '\'') {
            if (i < n && s.charAt(i) == '\'') { b.append('\''); i++; } else break;
          } else b.append(d);
        }
        out.add(new Token(Kind.STRING, b.toString()));
      } else if (c == '"') {
        int end = s.indexOf('"', i + 1);
        if (end < 0) throw invalid(s, "unterminated name");
        out.add(new Token(Kind.QUOTED_IDENT, s.substring(i + 1, end)));
        i = end + 1;
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
        int j = i;
        while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
        if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
          int k = j + 1;
          if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) k++;
          if (k < n && Character.isDigit(s.charAt(k))) {
            j = k;
            while (j < n && Character.isDigit(s.charAt(j))) j++;
          }
        }
        out.add(new Token(Kind.NUMBER, s.substring(i, j)));
        i = j;
      } else if (Character.isLetter(c) || c == '_') {
        int j = i;
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
        out.add(new Token(Kind.IDENT, s.substring(i, j)));
        i = j;
      } else if (c == '(') { out.add(new Token(Kind.LPAREN, "(")); i++; }
      else if (c == ')') { out.add(new Token(Kind.RPAREN, ")")); i++; }
      else if (c == ',') { out.add(new Token(Kind.COMMA, ",")); i++; }
      else if (s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i) || s.startsWith("!=", i)) {
        out.add(new Token(Kind.OP, s.substring(i, i + 2)));
        i += 2;
      } else if (c == '=' || c == '<' || c == '>' || c == '-' || c == '+') {
        out.add(new Token(Kind.OP, String.valueOf(c)));
        i++;
      } else throw invalid(s, "unexpected character '" + c + "'");
    }
    return out;
  }

  // ---- parser ---------------------------------------------------------------------------------

  private static final class Parser {
    final List<Token> tokens;
    final String sql;
    int pos;

    Parser(List<Token> tokens, String sql) { this.tokens = tokens; this.sql = sql; }

    ArcGISRuntimeException error(String why) { return invalid(sql, why); }

    Token peek() { return pos < tokens.size() ? tokens.get(pos) : null; }

    boolean accept(String keyword) {
      Token t = peek();
      if (t != null && t.is(keyword)) { pos++; return true; }
      return false;
    }

    Token next() {
      if (pos >= tokens.size()) throw error("unexpected end");
      return tokens.get(pos++);
    }

    void expect(Kind kind) {
      Token t = next();
      if (t.kind != kind) throw error("expected " + kind + " at '" + t.text + "'");
    }

    Expr or() {
      Expr left = and();
      while (accept("OR")) {
        final Expr l = left, r = and();
        left = row -> {
          Object a = l.eval(row);
          if (Boolean.TRUE.equals(a)) return true;
          Object b = r.eval(row);
          if (Boolean.TRUE.equals(b)) return true;
          return a == null || b == null ? null : false;
        };
      }
      return left;
    }

    Expr and() {
      Expr left = not();
      while (accept("AND")) {
        final Expr l = left, r = not();
        left = row -> {
          Object a = l.eval(row);
          if (Boolean.FALSE.equals(a)) return false;
          Object b = r.eval(row);
          if (Boolean.FALSE.equals(b)) return false;
          return a == null || b == null ? null : true;
        };
      }
      return left;
    }

    Expr not() {
      if (accept("NOT")) {
        final Expr e = not();
        return row -> {
          Object v = e.eval(row);
          return v == null ? null : !((Boolean) v);
        };
      }
      return predicate();
    }

    Expr predicate() {
      Token t = peek();
      if (t != null && t.kind == Kind.LPAREN && isGroup()) {
        pos++;
        Expr e = or();
        expect(Kind.RPAREN);
        return e;
      }
      final Expr left = value();
      if (accept("IS")) {
        final boolean negate = accept("NOT");
        if (!accept("NULL")) throw error("expected NULL");
        return row -> (left.eval(row) == null) != negate;
      }
      boolean negate = accept("NOT");
      if (accept("IN")) {
        expect(Kind.LPAREN);
        final List<Expr> items = new ArrayList<>();
        do items.add(value()); while (peek() != null && peek().kind == Kind.COMMA && next() != null);
        expect(Kind.RPAREN);
        final boolean neg = negate;
        return row -> {
          Object v = left.eval(row);
          if (v == null) return null;
          boolean unknown = false;
          for (Expr item : items) {
            Object w = item.eval(row);
            if (w == null) { unknown = true; continue; }
            Integer c = compare(v, w);
            if (c != null && c == 0) return !neg;
          }
          return unknown ? null : neg;
        };
      }
      if (accept("LIKE")) {
        final Expr pattern = value();
        final boolean neg = negate;
        return row -> {
          Object v = left.eval(row), p = pattern.eval(row);
          if (v == null || p == null) return null;
          return like(text(v), text(p)) != neg;
        };
      }
      if (accept("BETWEEN")) {
        final Expr lo = value();
        if (!accept("AND")) throw error("expected AND");
        final Expr hi = value();
        final boolean neg = negate;
        return row -> {
          Object v = left.eval(row);
          Integer a = compare(v, lo.eval(row)), b = compare(v, hi.eval(row));
          if (a == null || b == null) return null;
          return (a >= 0 && b <= 0) != neg;
        };
      }
      if (negate) throw error("expected IN, LIKE or BETWEEN after NOT");
      Token op = next();
      if (op.kind != Kind.OP || op.text.equals("-") || op.text.equals("+")) throw error("expected a comparison at '" + op.text + "'");
      final String o = op.text;
      final Expr right = value();
      return row -> {
        Integer c = compare(left.eval(row), right.eval(row));
        if (c == null) return null;
        switch (o) {
          case "=": return c == 0;
          case "<>": case "!=": return c != 0;
          case "<": return c < 0;
          case ">": return c > 0;
          case "<=": return c <= 0;
          default: return c >= 0;
        }
      };
    }

    /** Whether the '(' at pos opens a boolean group (its matching ')' is not followed by a comparison). */
    boolean isGroup() {
      int depth = 0;
      for (int i = pos; i < tokens.size(); i++) {
        Token t = tokens.get(i);
        if (t.kind == Kind.LPAREN) depth++;
        else if (t.kind == Kind.RPAREN && --depth == 0) {
          Token after = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
          return after == null || !(after.kind == Kind.OP || after.is("IS") || after.is("IN") || after.is("LIKE")
              || after.is("BETWEEN") || after.is("NOT"));
        }
      }
      return true;
    }

    Expr value() {
      Token t = next();
      switch (t.kind) {
        case STRING: {
          final String s = t.text;
          return row -> s;
        }
        case NUMBER: {
          final Object n = number(t.text);
          return row -> n;
        }
        case QUOTED_IDENT: {
          final String name = t.text;
          return row -> row.get(name);
        }
        case OP:
          if (t.text.equals("-") || t.text.equals("+")) {
            Token n = next();
            if (n.kind != Kind.NUMBER) throw error("expected a number after " + t.text);
            final Object v = number(t.text.equals("-") ? "-" + n.text : n.text);
            return row -> v;
          }
          throw error("unexpected '" + t.text + "'");
        case LPAREN: {
          Expr e = value();
          expect(Kind.RPAREN);
          return e;
        }
        case IDENT:
          break;
        default:
          throw error("unexpected '" + t.text + "'");
      }
      if (t.is("NULL")) return row -> null;
      if ((t.is("TIMESTAMP") || t.is("DATE")) && peek() != null && peek().kind == Kind.STRING) {
        final Date d = date(next().text);
        return row -> d;
      }
      if ((t.is("UPPER") || t.is("LOWER")) && peek() != null && peek().kind == Kind.LPAREN) {
        pos++;
        final Expr arg = value();
        expect(Kind.RPAREN);
        final boolean upper = t.is("UPPER");
        return row -> {
          Object v = arg.eval(row);
          if (v == null) return null;
          return upper ? text(v).toUpperCase(Locale.ROOT) : text(v).toLowerCase(Locale.ROOT);
        };
      }
      final String name = t.text;
      return row -> row.get(name);
    }

    Object number(String s) {
      try {
        return new BigDecimal(s);
      } catch (NumberFormatException e) {
        throw error("bad number " + s);
      }
    }

    Date date(String s) {
      String[] formats = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
      for (String f : formats) {
        Date d = parseDate(s, f);
        if (d != null) return d;
      }
      throw error("bad date '" + s + "'");
    }
  }

  static Date parseDate(String s, String format) {
    SimpleDateFormat f = new SimpleDateFormat(format, Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    f.setLenient(false);
    try {
      java.text.ParsePosition pos = new java.text.ParsePosition(0);
      Date d = f.parse(s.trim(), pos);
      return d != null && pos.getIndex() == s.trim().length() ? d : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  // ---- values ---------------------------------------------------------------------------------

  private static String text(Object v) {
    if (v instanceof Calendar) return String.valueOf(((Calendar) v).getTimeInMillis());
    return String.valueOf(v);
  }

  private static Long time(Object v) {
    if (v instanceof Calendar) return ((Calendar) v).getTimeInMillis();
    if (v instanceof Date) return ((Date) v).getTime();
    if (v instanceof String) {
      for (String f : new String[] {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
        Date d = parseDate((String) v, f);
        if (d != null) return d.getTime();
      }
    }
    if (v instanceof Number) return ((Number) v).longValue();
    return null;
  }

  private static BigDecimal decimal(Object v) {
    if (v instanceof BigDecimal) return (BigDecimal) v;
    if (v instanceof Double || v instanceof Float) {
      double d = ((Number) v).doubleValue();
      return Double.isNaN(d) || Double.isInfinite(d) ? null : new BigDecimal(Double.toString(d));
    }
    if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
    if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
    if (v instanceof String) {
      try { return new BigDecimal(((String) v).trim()); } catch (NumberFormatException e) { return null; }
    }
    return null;
  }

  /** Null when either side is null or they can't be compared. */
  static Integer compare(Object a, Object b) {
    if (a == null || b == null) return null;
    if (a instanceof Calendar || a instanceof Date || b instanceof Calendar || b instanceof Date) {
      Long x = time(a), y = time(b);
      return x == null || y == null ? null : Long.compare(x, y);
    }
    boolean an = a instanceof Number || a instanceof Boolean, bn = b instanceof Number || b instanceof Boolean;
    if (an || bn) {
      BigDecimal x = decimal(a), y = decimal(b);
      if (x != null && y != null) return x.compareTo(y);
      if (an && bn) return null;
    }
    String x = a instanceof UUID ? a.toString() : text(a), y = b instanceof UUID ? b.toString() : text(b);
    if (GUID.matcher(x).matches() && GUID.matcher(y).matches()) {
      return guid(x).compareTo(guid(y));
    }
    return Integer.signum(x.compareTo(y));
  }

  private static String guid(String s) { return s.replace("{", "").replace("}", "").toUpperCase(Locale.ROOT); }

  private static boolean like(String value, String pattern) {
    StringBuilder re = new StringBuilder();
    StringBuilder lit = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '%' || c == '_') {
        if (lit.length() > 0) { re.append(Pattern.quote(lit.toString())); lit.setLength(0); }
        re.append(c == '%' ? ".*" : ".");
      } else lit.append(c);
    }
    if (lit.length() > 0) re.append(Pattern.quote(lit.toString()));
    return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
  }

  /** A row lookup over an attribute map: exact name first, then any case; unknown fields (not in the schema either) throw. */
  static Row row(final Map<String, Object> attributes, final List<Field> fields) {
    return name -> {
      if (attributes.containsKey(name)) return attributes.get(name);
      for (Map.Entry<String, Object> e : attributes.entrySet()) {
        if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
      }
      for (Field f : fields) if (f.getName().equalsIgnoreCase(name)) return null;
      throw new ArcGISRuntimeException(3, "Invalid where clause.", "Unknown field " + name, null);
    };
  }
}
