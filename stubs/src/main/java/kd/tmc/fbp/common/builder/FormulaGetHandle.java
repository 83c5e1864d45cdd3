/*
 * Stand-in of the treasury framework's formula evaluation: evaluates the formula text against one
 * row. The text is a condition as FilterCondition writes it, such as
 *     company.id = 100 AND (amount >= 5000 OR drafttype IN ('AC01', 'AC02')) AND payeename LIKE '%Ltd%'
 * Names (dotted paths allowed) are read from the row, a reference giving its id; literals are
 * numbers, 'text' (a doubled quote stands for the quote) and null. Operators: = != <> > >= < <=,
 * in, not in, like (% and _), is null, is not null, and, or and parentheses. Numbers compare by
 * value, dates by time (a text compared with a date is read as yyyy-MM-dd). A null result gives
 * the default value.
 */
package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.stub.MemQuery;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Evaluates the formula by recursive descent. tokenize cuts the text into quoted literals (kept
 * with their quotes), runs of letters, digits, underscores and dots, the four two-character
 * operators, and any other single character. Parser then reads those tokens with "or" binding
 * loosest, then "and", then at most one comparison between two primaries, and a parenthesis starts
 * a fresh "or". The comparisons go through same and order. These compare numbers by value when
 * both sides read as numbers, otherwise they compare dates by time or plain text. GetVchFldValue
 * throws when tokens remain after the outermost "or", so a trailing word is never silently
 * dropped.
 */
public class FormulaGetHandle<T> {

    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Object extra) {
        Parser parser = new Parser(tokenize(formula), row);
        Object value = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new KDBizException("unexpected '" + parser.tokens.get(parser.pos) + "' in formula: " + formula);
        }
        return value == null ? defaultValue : (T) value;
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = text.indexOf(c, i + 1);
                while (end > 0 && end + 1 < text.length() && text.charAt(end + 1) == c) {
                    end = text.indexOf(c, end + 2);
                }
                if (end < 0) {
                    throw new KDBizException("unclosed text in formula: " + text);
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if ("!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two)) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return tokens;
    }

    private static final class Parser {

        private final List<String> tokens;
        private final DynamicObject row;
        private int pos;

        Parser(List<String> tokens, DynamicObject row) {
            this.tokens = tokens;
            this.row = row;
        }

        Object or() {
            Object left = and();
            while (accept("or")) {
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        Object and() {
            Object left = compare();
            while (accept("and")) {
                Object right = compare();
                left = truth(left) && truth(right);
            }
            return left;
        }

        Object compare() {
            Object left = primary();
            String op = peek();
            if (op == null) {
                return left;
            }
            switch (op.toLowerCase(Locale.ROOT)) {
                case "=":
                    pos++;
                    return same(left, primary());
                case "!=":
                case "<>":
                    pos++;
                    return !same(left, primary());
                case ">":
                case ">=":
                case "<":
                case "<=":
                    pos++;
                    return order(op, left, primary());
                case "in":
                    pos++;
                    return in(left);
                case "like":
                    pos++;
                    return like(left, primary());
                case "is":
                    pos++;
                    boolean negate = accept("not");
                    expect("null");
                    return negate == (left != null);
                case "not":
                    if (pos + 1 < tokens.size() && "in".equalsIgnoreCase(tokens.get(pos + 1))) {
                        pos += 2;
                        return !in(left);
                    }
                    return left;
                default:
                    return left;
            }
        }

        Object primary() {
            String token = peek();
            if (token == null) {
                throw new KDBizException("formula ends too early");
            }
            pos++;
            if ("(".equals(token)) {
                Object value = or();
                expect(")");
                return value;
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if ("null".equalsIgnoreCase(token)) {
                return null;
            }
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            Object value = row == null ? null : row.get(token);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }

        private boolean in(Object left) {
            expect("(");
            boolean found = false;
            if (!accept(")")) {
                do {
                    found |= same(left, primary());
                } while (accept(","));
                expect(")");
            }
            return found;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new KDBizException("expected '" + token + "' in formula at " + peek());
            }
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0D;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return false;
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return truth(left) == truth(right);
        }
        if (isNumber(left) && isNumber(right)) {
            return number(left).compareTo(number(right)) == 0;
        }
        if (left instanceof Date || right instanceof Date) {
            return order("=", left, right);
        }
        return String.valueOf(left).equals(String.valueOf(right));
    }

    private static boolean order(String op, Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        int cmp;
        if (left instanceof Date || right instanceof Date) {
            cmp = Long.compare(time(left), time(right));
        } else if (isNumber(left) && isNumber(right)) {
            cmp = number(left).compareTo(number(right));
        } else {
            cmp = String.valueOf(left).compareTo(String.valueOf(right));
        }
        switch (op) {
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }

    private static boolean like(Object left, Object pattern) {
        return left != null && pattern != null && MemQuery.like(String.valueOf(left), String.valueOf(pattern));
    }

    private static boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            try {
                new BigDecimal(((String) value).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("not a number in formula: " + value);
        }
    }

    private static long time(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = String.valueOf(value);
        Date date = DateUtils.stringToDate(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        return date.getTime();
    }
}
