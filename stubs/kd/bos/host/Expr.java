// Stand-in for the Kingdee Cosmic platform: the SQL-like expressions of data sets (kd.bos.algo) and data-set
// queries, parsed once and evaluated row by row in Java, with the type of their result.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
        "'(?:[^']|'')*'|\\d+(?:\\.\\d+)?[lL]?|[\\p{L}_][\\p{L}\\p{N}_.]*|==|!=|<>|<=|>=|\\S");
    private static final Set<String> FUNCTIONS = new LinkedHashSet<>(Arrays.asList("isnull", "coalesce", "concat", "startswith"));
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[] {String.class, Long.class, Integer.class, BigDecimal.class, Boolean.class, Date.class}) {
            TYPES.put(c.getSimpleName().toLowerCase(), c);
        }
    }

    /** One item of a select list: an expression and the name of its result. */
    public static final class Item {
        public final Expr expr;
        public final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    /** lit, ref, cast, fn, case, in, isnull, notnull, not, neg, and, or, or a binary operator. */
    private final String kind;
    /** The field of a ref, the name of a function. */
    private final String name;
    /** The value of a literal, the type of a cast. */
    private final Object value;
    private final List<Expr> args;

    private Expr(String kind, String name, Object value, List<Expr> args) {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.args = args;
    }

    private Expr(String kind, Expr... args) {
        this(kind, null, null, Arrays.asList(args));
    }

    private static Expr lit(Object v) {
        return new Expr("lit", null, v, Collections.emptyList());
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (!p.peek().isEmpty()) {
            throw p.error();
        }
        return e;
    }

    /** The items of select lists ("expr [as] alias, ..."); each string may hold several items. */
    public static List<Item> items(String... fields) {
        List<Item> items = new ArrayList<>();
        for (String f : fields) {
            if (f == null || f.trim().isEmpty()) {
                continue;
            }
            Parser p = new Parser(f);
            while (!p.peek().isEmpty()) {
                int start = p.pos;
                Expr e = p.or();
                String text = String.join(" ", p.toks.subList(start, p.pos));
                String alias = "ref".equals(e.kind) ? e.name : text;
                if (p.accept("as") || !p.is(",") && !p.peek().isEmpty()) {
                    alias = p.peek();
                    if (!Character.isLetter(alias.isEmpty() ? ' ' : alias.charAt(0)) && !alias.startsWith("_")) {
                        throw p.error();
                    }
                    p.pos++;
                }
                items.add(new Item(e, alias));
                if (!p.accept(",") && !p.peek().isEmpty()) {
                    throw p.error();
                }
            }
        }
        return items;
    }

    /** The field names the expression reads. */
    public Set<String> refs() {
        Set<String> set = new LinkedHashSet<>();
        collect(set);
        return set;
    }

    private void collect(Set<String> set) {
        if ("ref".equals(kind)) {
            set.add(name);
        }
        for (Expr a : args) {
            a.collect(set);
        }
    }

    /** The value of the expression for the fields that get reads. */
    public Object eval(Function<String, Object> get) {
        switch (kind) {
            case "lit":
                return value;
            case "ref":
                return get.apply(name);
            case "cast": {
                Object v = arg(0, get);
                return v == null ? null : Values.convert(v, (Class<?>) value);
            }
            case "neg": {
                Object v = arg(0, get);
                return v == null ? null : arith("-", 0L, v);
            }
            case "not": {
                Boolean b = bool(arg(0, get));
                return b == null ? null : !b;
            }
            case "and":
            case "or": {
                Boolean a = bool(arg(0, get));
                Boolean b = bool(arg(1, get));
                Boolean decisive = "and".equals(kind) ? Boolean.FALSE : Boolean.TRUE;
                if (decisive.equals(a) || decisive.equals(b)) {
                    return decisive;
                }
                return a == null || b == null ? null : !decisive;
            }
            case "isnull":
                return arg(0, get) == null;
            case "notnull":
                return arg(0, get) != null;
            case "in": {
                Object v = arg(0, get);
                if (v == null) {
                    return null;
                }
                for (int i = 1; i < args.size(); i++) {
                    Object x = arg(i, get);
                    if (x != null && compare(v, x) == 0) {
                        return true;
                    }
                }
                return false;
            }
            case "case":
                for (int i = 0; i + 1 < args.size(); i += 2) {
                    if (Boolean.TRUE.equals(bool(arg(i, get)))) {
                        return arg(i + 1, get);
                    }
                }
                return arg(args.size() - 1, get);
            case "fn":
                return call(get);
            default:
                Object a = arg(0, get);
                Object b = arg(1, get);
                if (a == null || b == null) {
                    return null;
                }
                return binary(a, b);
        }
    }

    private Object arg(int i, Function<String, Object> get) {
        return args.get(i).eval(get);
    }

    private Object binary(Object a, Object b) {
        switch (kind) {
            case "=":
                return compare(a, b) == 0;
            case "<>":
                return compare(a, b) != 0;
            case "<":
                return compare(a, b) < 0;
            case "<=":
                return compare(a, b) <= 0;
            case ">":
                return compare(a, b) > 0;
            case ">=":
                return compare(a, b) >= 0;
            case "+":
                if (a instanceof String || b instanceof String) {
                    return Values.toStr(a) + Values.toStr(b);
                }
                return arith(kind, a, b);
            default:
                return arith(kind, a, b);
        }
    }

    private static Object arith(String op, Object a, Object b) {
        if (isInt(a.getClass()) && isInt(b.getClass()) && !"/".equals(op)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case "+":
                    return x + y;
                case "-":
                    return x - y;
                default:
                    return x * y;
            }
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }

    private Object call(Function<String, Object> get) {
        List<Object> v = new ArrayList<>();
        for (Expr a : args) {
            v.add(a.eval(get));
        }
        switch (name) {
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object x : v) {
                    sb.append(x == null ? "" : Values.toStr(x));
                }
                return sb.toString();
            }
            case "startswith":
                return v.get(0) != null && v.get(1) != null && Values.toStr(v.get(0)).startsWith(Values.toStr(v.get(1)));
            default:
                for (Object x : v) {
                    if (x != null) {
                        return x;
                    }
                }
                return null;
        }
    }

    /** The type of the expression's values for the fields' types (Object when unknown). */
    public Class<?> type(Function<String, Class<?>> fieldType) {
        switch (kind) {
            case "lit":
                return value == null ? Object.class : value.getClass();
            case "ref":
                return fieldType.apply(name);
            case "cast":
                return (Class<?>) value;
            case "neg":
                return args.get(0).type(fieldType);
            case "+":
            case "-":
            case "*": {
                Class<?> a = args.get(0).type(fieldType);
                Class<?> b = args.get(1).type(fieldType);
                if ("+".equals(kind) && (a == String.class || b == String.class)) {
                    return String.class;
                }
                return isInt(a) && isInt(b) ? Long.class : BigDecimal.class;
            }
            case "/":
                return BigDecimal.class;
            case "case": {
                Class<?> t = Object.class;
                for (int i = 1; i < args.size(); i += 2) {
                    t = unify(t, args.get(i).type(fieldType));
                }
                return unify(t, args.get(args.size() - 1).type(fieldType));
            }
            case "fn": {
                if ("concat".equals(name)) {
                    return String.class;
                }
                if ("startswith".equals(name)) {
                    return Boolean.class;
                }
                Class<?> t = Object.class;
                for (Expr a : args) {
                    t = unify(t, a.type(fieldType));
                }
                return t;
            }
            default:
                return Boolean.class;
        }
    }

    private static Class<?> unify(Class<?> a, Class<?> b) {
        if (a == Object.class || a == b) {
            return b;
        }
        if (b == Object.class) {
            return a;
        }
        if (Number.class.isAssignableFrom(a) && Number.class.isAssignableFrom(b)) {
            return isInt(a) && isInt(b) ? Long.class : BigDecimal.class;
        }
        return String.class;
    }

    private static boolean isInt(Class<?> c) {
        return c == Long.class || c == Integer.class || c == Short.class || c == Byte.class;
    }

    private static BigDecimal num(Object v) {
        return (BigDecimal) Values.convert(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v, BigDecimal.class);
    }

    private static Boolean bool(Object v) {
        return v == null ? null : (Boolean) Values.convert(v, Boolean.class);
    }

    /** Compares two values the way the expressions do: numbers by value, dates by time, else as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(((Date) Values.convert(a, Date.class)).getTime(), ((Date) Values.convert(b, Date.class)).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return num(a).compareTo(num(b));
            } catch (NumberFormatException e) {
                // a text that is no number: compared as text below
            }
        }
        return Values.toStr(a).compareTo(Values.toStr(b));
    }

    /** A value for grouping and joining: equal for values that compare equal (1 and 1.00). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = num(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    private static final class Parser {
        final String text;
        final List<String> toks = new ArrayList<>();
        int pos;

        Parser(String text) {
            this.text = text;
            Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                toks.add(m.group());
            }
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        boolean is(String word) {
            return peek().equalsIgnoreCase(word);
        }

        boolean accept(String word) {
            if (is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw error();
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("表达式无法解析：" + text + "（" + peek() + "）");
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr("or", e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Expr("and", e, not());
            }
            return e;
        }

        Expr not() {
            return accept("not") ? new Expr("not", not()) : cmp();
        }

        Expr cmp() {
            Expr e = add();
            String t = peek();
            if (t.matches("==?|!=|<>|<=?|>=?")) {
                pos++;
                String op = "==".equals(t) ? "=" : "!=".equals(t) ? "<>" : t;
                if (("=".equals(op) || "<>".equals(op)) && accept("null")) {
                    return new Expr("=".equals(op) ? "isnull" : "notnull", e);
                }
                return new Expr(op, e, add());
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new Expr(neg ? "notnull" : "isnull", e);
            }
            boolean neg = accept("not");
            Expr r;
            if (accept("in")) {
                String close = accept("(") ? ")" : accept("[") ? "]" : null;
                if (close == null) {
                    throw error();
                }
                List<Expr> list = new ArrayList<>();
                list.add(e);
                while (!accept(close)) {
                    if (peek().isEmpty()) {
                        throw error();
                    }
                    list.add(or());
                    accept(",");
                }
                r = new Expr("in", null, null, list);
            } else if (neg) {
                throw error();
            } else {
                return e;
            }
            return neg ? new Expr("not", r) : r;
        }

        Expr add() {
            Expr e = mul();
            while (is("+") || is("-")) {
                String op = toks.get(pos++);
                e = new Expr(op, e, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (is("*") || is("/")) {
                String op = toks.get(pos++);
                e = new Expr(op, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                return new Expr("neg", unary());
            }
            return accept("+") ? unary() : primary();
        }

        Expr primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw error();
            }
            char c = t.charAt(0);
            if (c == '\'') {
                pos++;
                return lit(t.substring(1, t.length() - 1).replace("''", "'"));
            }
            if (Character.isDigit(c)) {
                pos++;
                if (t.endsWith("L") || t.endsWith("l")) {
                    return lit(Long.valueOf(t.substring(0, t.length() - 1)));
                }
                if (t.contains(".")) {
                    return lit(new BigDecimal(t));
                }
                long v = Long.parseLong(t);
                return lit(v == (int) v ? (Object) (int) v : (Object) v);
            }
            if (accept("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (!Character.isLetter(c) && c != '_') {
                throw error();
            }
            pos++;
            String w = t.toLowerCase();
            if ("null".equals(w) || "true".equals(w) || "false".equals(w)) {
                return lit("null".equals(w) ? null : Boolean.valueOf(w));
            }
            if ("case".equals(w)) {
                return caseWhen();
            }
            if (!accept("(")) {
                return new Expr("ref", t, null, Collections.emptyList());
            }
            if ("cast".equals(w)) {
                Expr e = or();
                expect("as");
                Class<?> type = TYPES.get(peek().toLowerCase());
                if (type == null) {
                    throw error();
                }
                pos++;
                expect(")");
                return new Expr("cast", null, type, Collections.singletonList(e));
            }
            List<Expr> list = new ArrayList<>();
            while (!accept(")")) {
                if (peek().isEmpty()) {
                    throw error();
                }
                list.add(or());
                accept(",");
            }
            if (TYPES.containsKey(w) && list.size() == 1) {
                return new Expr("cast", null, TYPES.get(w), list);
            }
            if (!FUNCTIONS.contains(w)) {
                throw new IllegalArgumentException("表达式不支持函数" + t + "：" + text);
            }
            return new Expr("fn", w, null, list);
        }

        Expr caseWhen() {
            List<Expr> list = new ArrayList<>();
            Expr operand = is("when") ? null : or();
            while (accept("when")) {
                Expr when = or();
                list.add(operand == null ? when : new Expr("=", operand, when));
                expect("then");
                list.add(or());
            }
            list.add(accept("else") ? or() : lit(null));
            expect("end");
            return new Expr("case", null, null, list);
        }
    }
}
