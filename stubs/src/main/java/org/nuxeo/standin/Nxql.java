/*
 * Host stand-in (not the real Nuxeo NXQL implementation): the stand-in's own NXQL parser and
 * evaluator. It parses SELECT ... FROM ... [WHERE ...] [ORDER BY ...], tests a document seen through
 * Nxql.Subject against the FROM types and the WHERE clause, and sorts rows by the ORDER BY clause.
 * The repository of the stand-in uses it for query, queryAndFetch and bulk commands.
 */
package org.nuxeo.standin;

import java.lang.reflect.Array;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.nuxeo.ecm.core.api.NuxeoException;

public final class Nxql {

    /** A document as the evaluator sees it. */
    public interface Subject {
        /** The value of a property as written in the query; null when absent, lists as arrays. */
        Object get(String name);

        /** True for the document's type, its super types, and "Document". */
        boolean isOfType(String type);
    }

    private record Order(String name, boolean desc) {
    }

    private final String query;
    private final List<String> select = new ArrayList<>();
    private final List<String> from = new ArrayList<>();
    private Predicate<Subject> where;
    private final List<Order> orderBy = new ArrayList<>();

    private Nxql(String query) {
        this.query = query;
    }

    public static Nxql parse(String query) {
        if (query == null) {
            throw new NuxeoException("Query is null");
        }
        Nxql q = new Nxql(query);
        new Parser(q, tokenize(query)).parseQuery();
        return q;
    }

    public List<String> select() {
        return List.copyOf(select);
    }

    public boolean matches(Subject s) {
        return from.stream().anyMatch(s::isOfType) && (where == null || where.test(s));
    }

    public void sort(List<? extends Subject> rows) {
        if (orderBy.isEmpty() || rows.size() < 2) {
            return;
        }
        Comparator<Subject> cmp = null;
        for (Order o : orderBy) {
            Comparator<Subject> c = (a, b) -> compareForSort(first(a.get(o.name())), first(b.get(o.name())));
            if (o.desc()) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp); // List.sort is stable
    }

    @Override
    public String toString() {
        return query;
    }

    // ---------------------------------------------------------------- tokenizer

    private enum Kind { IDENT, STRING, NUMBER, SYM, EOF }

    private record Token(Kind kind, String text, int pos) {
        boolean is(String word) {
            return (kind == Kind.IDENT || kind == Kind.SYM) && text.equalsIgnoreCase(word);
        }
    }

    private static List<Token> tokenize(String q) {
        List<Token> out = new ArrayList<>();
        int i = 0, n = q.length();
        while (i < n) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int start = i++;
                StringBuilder sb = new StringBuilder();
                boolean closed = false;
                while (i < n) {
                    char d = q.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        char e = q.charAt(i + 1);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                        i += 2;
                    } else if (d == c) {
                        if (i + 1 < n && q.charAt(i + 1) == c) { // doubled quote
                            sb.append(c);
                            i += 2;
                        } else {
                            i++;
                            closed = true;
                            break;
                        }
                    } else {
                        sb.append(d);
                        i++;
                    }
                }
                if (!closed) {
                    throw syntax(q, "unterminated string at " + start);
                }
                out.add(new Token(Kind.STRING, sb.toString(), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(q.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(q.charAt(i)) || q.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (q.charAt(i) == 'e' || q.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (q.charAt(j) == '+' || q.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(q.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(q.charAt(i))) {
                            i++;
                        }
                    }
                }
                out.add(new Token(Kind.NUMBER, q.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && isIdentChar(q.charAt(i))) {
                    i++;
                }
                out.add(new Token(Kind.IDENT, q.substring(start, i), start));
            } else {
                String two = i + 1 < n ? q.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    out.add(new Token(Kind.SYM, two, i));
                    i += 2;
                } else if ("=<>(),*-+".indexOf(c) >= 0) {
                    out.add(new Token(Kind.SYM, String.valueOf(c), i));
                    i++;
                } else {
                    throw syntax(q, "unexpected character '" + c + "' at " + i);
                }
            }
        }
        out.add(new Token(Kind.EOF, "", n));
        return out;
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '/' || c == '*' || c == '.';
    }

    private static NuxeoException syntax(String q, String detail) {
        return new NuxeoException("Syntax error in NXQL query: " + detail + ": " + q);
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final Nxql q;
        private final List<Token> toks;
        private int p;

        Parser(Nxql q, List<Token> toks) {
            this.q = q;
            this.toks = toks;
        }

        private Token peek() {
            return toks.get(p);
        }

        private Token next() {
            return toks.get(p++);
        }

        private boolean accept(String word) {
            if (peek().is(word)) {
                p++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw err("expected " + word);
            }
        }

        private NuxeoException err(String what) {
            Token t = peek();
            return syntax(q.query, what + " at " + t.pos() + (t.kind() == Kind.EOF ? " (end)" : " near '" + t.text() + "'"));
        }

        private String ident() {
            Token t = peek();
            if (t.kind() != Kind.IDENT) {
                throw err("expected a name");
            }
            p++;
            return t.text();
        }

        void parseQuery() {
            // The select list takes only plain names or *, so DISTINCT and aggregates such as
            // COUNT(ecm:uuid), which NXQL accepts for queryAndFetch, end in a syntax error here.
            expect("SELECT");
            if (accept("*")) {
                q.select.add("*");
            } else {
                do {
                    q.select.add(ident());
                } while (accept(","));
            }
            expect("FROM");
            do {
                q.from.add(ident());
            } while (accept(","));
            if (accept("WHERE")) {
                q.where = orExpr();
            }
            if (accept("ORDER")) {
                expect("BY");
                do {
                    String name = ident();
                    boolean desc = false;
                    if (accept("DESC")) {
                        desc = true;
                    } else {
                        accept("ASC");
                    }
                    q.orderBy.add(new Order(name, desc));
                } while (accept(","));
            }
            if (peek().kind() != Kind.EOF) {
                throw err("unexpected text");
            }
        }

        private Predicate<Subject> orExpr() {
            Predicate<Subject> left = andExpr();
            while (accept("OR")) {
                left = left.or(andExpr());
            }
            return left;
        }

        private Predicate<Subject> andExpr() {
            Predicate<Subject> left = primary();
            while (accept("AND")) {
                left = left.and(primary());
            }
            return left;
        }

        /**
         * A leading NOT, which NXQL allows before a condition, is not handled: ident() reads NOT
         * as a property name and the next token then fails with "expected an operator".
         */
        private Predicate<Subject> primary() {
            if (accept("(")) {
                Predicate<Subject> e = orExpr();
                expect(")");
                return e;
            }
            return predicate();
        }

        /**
         * After the property name only IS [NOT] NULL, IN and the six comparison operators are
         * parsed, so NXQL's LIKE, ILIKE, NOT LIKE, NOT IN, BETWEEN and STARTSWITH (as in ecm:path
         * STARTSWITH '/x') all fail here with "expected an operator".
         */
        private Predicate<Subject> predicate() {
            String name = ident();
            if (accept("IS")) {
                boolean not = accept("NOT");
                expect("NULL");
                return s -> isNull(s.get(name)) != not;
            }
            if (accept("IN")) {
                expect("(");
                List<Object> lits = new ArrayList<>();
                do {
                    lits.add(literal());
                } while (accept(","));
                expect(")");
                return s -> anyOrNone(s.get(name), false, e -> lits.stream().anyMatch(l -> eq(e, l)));
            }
            Token t = next();
            String sym = t.kind() == Kind.SYM ? t.text() : "";
            Object lit;
            switch (sym) {
                case "=":
                    lit = literal();
                    return s -> anyOrNone(s.get(name), false, e -> eq(e, lit));
                case "<>":
                    lit = literal();
                    return s -> anyOrNone(s.get(name), true, e -> eq(e, lit));
                case "<", "<=", ">", ">=":
                    lit = literal();
                    return s -> anyOrNone(s.get(name), false, e -> {
                        Integer c = compare(e, lit);
                        if (c == null) {
                            return false;
                        }
                        return switch (sym) {
                            case "<" -> c < 0;
                            case "<=" -> c <= 0;
                            case ">" -> c > 0;
                            default -> c >= 0;
                        };
                    });
                default:
                    p--;
                    throw err("expected an operator");
            }
        }

        /** A literal: string, number, TIMESTAMP/DATE 'x', NOW(['duration']). */
        private Object literal() {
            Token t = next();
            switch (t.kind()) {
                case STRING:
                    return t.text();
                case NUMBER:
                    return number(t.text(), false);
                case SYM:
                    if ((t.text().equals("-") || t.text().equals("+")) && peek().kind() == Kind.NUMBER) {
                        return number(next().text(), t.text().equals("-"));
                    }
                    break;
                case IDENT:
                    // DATE 'x' becomes the instant of UTC midnight and is compared with the full
                    // time of the value, so "= DATE 'x'" matches only a value at exactly that
                    // midnight, whereas NXQL compares just the date part for DATE literals.
                    if (t.is("TIMESTAMP") || t.is("DATE")) {
                        Token v = next();
                        if (v.kind() != Kind.STRING) {
                            p--;
                            throw err("expected a quoted date after " + t.text());
                        }
                        Instant i = toInstant(v.text());
                        if (i == null) {
                            p--;
                            throw err("invalid " + t.text().toUpperCase(Locale.ROOT) + " literal");
                        }
                        return i;
                    }
                    if (t.is("NOW")) {
                        expect("(");
                        Instant now = Instant.now();
                        if (peek().kind() == Kind.STRING) {
                            now = shift(next().text());
                        }
                        expect(")");
                        return now;
                    }
                    break;
                default:
                    break;
            }
            p--;
            throw err("expected a value");
        }

        private Object number(String text, boolean negative) {
            try {
                if (text.matches("\\d+")) {
                    long v = Long.parseLong(text);
                    return negative ? -v : v;
                }
                double d = Double.parseDouble(text);
                return negative ? -d : d;
            } catch (NumberFormatException e) {
                p--;
                throw err("invalid number");
            }
        }

        /** NOW('-PT24H'), NOW('P1D'), NOW('-P1DT2H'): now plus an ISO-8601 period/duration. */
        private Instant shift(String iso) {
            String s = iso.trim().toUpperCase(Locale.ROOT);
            boolean neg = s.startsWith("-");
            if (neg || s.startsWith("+")) {
                s = s.substring(1);
            }
            try {
                int t = s.indexOf('T');
                String datePart = t < 0 ? s : s.substring(0, t);
                Period period = datePart.equals("P") ? Period.ZERO : Period.parse(datePart);
                Duration duration = t < 0 ? Duration.ZERO : Duration.parse("PT" + s.substring(t + 1));
                ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                return (neg ? now.minus(period).minus(duration) : now.plus(period).plus(duration)).toInstant();
            } catch (RuntimeException e) {
                p--;
                throw err("invalid duration '" + iso + "' in NOW()");
            }
        }
    }

    // ---------------------------------------------------------------- evaluation

    /** Elements of an array or collection value, or the value itself. */
    private static List<Object> elements(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                out.add(Array.get(v, i));
            }
        } else if (v instanceof Collection<?> c) {
            out.addAll(c);
        } else {
            out.add(v);
        }
        return out;
    }

    private static boolean isMulti(Object v) {
        return v != null && (v.getClass().isArray() || v instanceof Collection);
    }

    private static boolean isNull(Object v) {
        return v == null || (isMulti(v) && elements(v).isEmpty());
    }

    /**
     * Positive operators are true when any element satisfies the test; the negated one (<>) is true
     * when the value is not null and no element satisfies it.
     */
    private static boolean anyOrNone(Object v, boolean negated, Predicate<Object> test) {
        if (v == null) {
            return false;
        }
        boolean any = false;
        for (Object e : elements(v)) {
            if (e != null && test.test(e)) {
                any = true;
                break;
            }
        }
        return negated ? !any : any;
    }

    private static boolean eq(Object value, Object lit) {
        Integer c = compare(value, lit);
        return c != null && c == 0;
    }

    private static final Pattern NUMERIC = Pattern.compile("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");

    /** Compares a document value with a literal (or two document values); null when incomparable. */
    private static Integer compare(Object v, Object l) {
        if (v == null || l == null) {
            return null;
        }
        Instant vi = instantOf(v);
        if (vi != null) {
            Instant li = l instanceof String s ? toInstant(s) : instantOf(l);
            return li == null ? null : vi.compareTo(li);
        }
        if (v instanceof Boolean b) {
            Boolean lb = boolOf(l);
            return lb == null ? null : Boolean.compare(b, lb);
        }
        if (v instanceof Number n) {
            Number ln = numberOf(l);
            return ln == null ? null : compareNumbers(n, ln);
        }
        if (l instanceof Number ln) {
            Number vn = numberOf(v);
            return vn == null ? null : compareNumbers(vn, ln);
        }
        if (l instanceof Boolean lb) {
            Boolean vb = boolOf(v);
            return vb == null ? null : Boolean.compare(vb, lb);
        }
        Instant li = instantOf(l);
        if (li != null) {
            Instant i = toInstant(text(v));
            return i == null ? null : i.compareTo(li);
        }
        return text(v).compareTo(text(l));
    }

    private static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static Number numberOf(Object o) {
        if (o instanceof Number n) {
            return n;
        }
        if (o instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        if (o instanceof String s && NUMERIC.matcher(s.trim()).matches()) {
            String t = s.trim();
            try {
                return t.matches("[-+]?\\d+") ? (Number) Long.parseLong(t) : (Number) Double.parseDouble(t);
            } catch (NumberFormatException e) {
                return Double.parseDouble(t);
            }
        }
        return null;
    }

    private static Boolean boolOf(Object o) {
        if (o instanceof Boolean b) {
            return b;
        }
        if (o instanceof Number n) {
            return n.doubleValue() == 0 ? Boolean.FALSE : n.doubleValue() == 1 ? Boolean.TRUE : null;
        }
        if (o instanceof String s) {
            String t = s.trim().toLowerCase(Locale.ROOT);
            return t.equals("true") || t.equals("1") ? Boolean.TRUE : t.equals("false") || t.equals("0") ? Boolean.FALSE : null;
        }
        return null;
    }

    private static Instant instantOf(Object o) {
        if (o instanceof Calendar c) {
            return c.toInstant();
        }
        if (o instanceof Date d) {
            return d.toInstant();
        }
        if (o instanceof Instant i) {
            return i;
        }
        if (o instanceof TemporalAccessor t) {
            try {
                return Instant.from(t);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** ISO text: 2024-01-01T10:00:00.000Z, 2024-01-01 10:00:00 (UTC), 2024-01-01 (UTC midnight). */
    private static Instant toInstant(String s) {
        String t = s.trim().replace(' ', 'T');
        try {
            return OffsetDateTime.parse(t).toInstant();
        } catch (RuntimeException e) {
            // try the next form
        }
        try {
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            // try the next form
        }
        try {
            return LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(Object o) {
        Instant i = o instanceof String ? null : instantOf(o);
        return i != null ? i.toString() : String.valueOf(o);
    }

    // ---------------------------------------------------------------- ORDER BY

    private static Object first(Object v) {
        if (isMulti(v)) {
            List<Object> els = elements(v);
            return els.isEmpty() ? null : els.get(0);
        }
        return v;
    }

    /** Nulls first, then numbers, instants, booleans natively, otherwise text. */
    private static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        if (c == null) {
            c = compare(b, a);
            c = c == null ? text(a).compareTo(text(b)) : -c;
        }
        return c;
    }
}
