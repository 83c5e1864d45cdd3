/*
 * Stand-in of the host platform's stored filter condition: a list of filter rows. A
 * condition is turned into formula text (buildFormula) and formula text is evaluated
 * against one row (evaluateFormula), so a stored condition really decides on a record.
 *
 * Formula text: comparisons joined by AND / OR, NOT, parentheses; a comparison is
 * field = 'v' (also != <> > >= < <=), field IN ('a', 'b'), field NOT IN (...),
 * field LIKE 'p%', field NOT LIKE '...', field IS NULL, field IS NOT NULL. Fields are
 * dotted paths (company.number); values are quoted, '' stands for a quote. A value is
 * compared by the type of the row's value: numbers as numbers, dates as dates
 * (yyyy-MM-dd or yyyy-MM-dd HH:mm:ss), booleans as true/false or 1/0, a referenced
 * object by its id, anything else as text.
 */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** The rows as formula text; empty text when there are no rows. */
    public String buildFormula() {
        StringBuilder sb = new StringBuilder();
        if (filterRow == null) {
            return "";
        }
        for (int i = 0; i < filterRow.size(); i++) {
            SimpleFilterRow row = filterRow.get(i);
            if (i > 0) {
                String logic = filterRow.get(i - 1).getLogic();
                sb.append("or".equalsIgnoreCase(logic) ? " OR " : " AND ");
            }
            if (row.getLeftBracket() != null) {
                sb.append(row.getLeftBracket().trim());
            }
            sb.append(row.getFieldName()).append(' ');
            String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toUpperCase();
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            if ("IS NULL".equals(op) || "IS NOT NULL".equals(op)) {
                sb.append(op);
            } else if ("IN".equals(op) || "NOT IN".equals(op)) {
                sb.append(op).append(" (");
                for (int j = 0; j < values.size(); j++) {
                    sb.append(j > 0 ? ", " : "").append(quote(values.get(j)));
                }
                sb.append(')');
            } else {
                sb.append(op).append(' ').append(quote(values.isEmpty() ? null : values.get(0)));
            }
            if (row.getRightBracket() != null) {
                sb.append(row.getRightBracket().trim());
            }
        }
        return sb.toString();
    }

    private static String quote(Object value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /** Evaluates formula text; valueOf gives the row's value of a field path. */
    public static boolean evaluateFormula(String formula, Function<String, Object> valueOf) {
        Parser parser = new Parser(tokenize(formula), valueOf);
        boolean result = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in formula: " + formula);
        }
        return result;
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(text.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else if ("()=,".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("!<>".indexOf(c) >= 0) {
                if (i + 1 < text.length() && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                        && "()=,!<>'".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    private static class Parser {

        final List<String> tokens;
        final Function<String, Object> valueOf;
        int pos;

        Parser(List<String> tokens, Function<String, Object> valueOf) {
            this.tokens = tokens;
            this.valueOf = valueOf;
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean accept(String word) {
            if (word.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected '" + word + "' but found '" + peek() + "'");
            }
        }

        boolean or() {
            boolean result = and();
            while (accept("OR")) {
                boolean right = and();
                result = result || right;
            }
            return result;
        }

        boolean and() {
            boolean result = not();
            while (accept("AND")) {
                boolean right = not();
                result = result && right;
            }
            return result;
        }

        boolean not() {
            if (accept("NOT")) {
                return !not();
            }
            if (accept("(")) {
                boolean result = or();
                expect(")");
                return result;
            }
            return comparison();
        }

        Object literal() {
            String token = tokens.get(pos++);
            if (token.startsWith("'")) {
                return token.substring(1);
            }
            if ("NULL".equalsIgnoreCase(token)) {
                return null;
            }
            return token;
        }

        boolean comparison() {
            String field = tokens.get(pos++);
            Object value = valueOf.apply(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (accept("IS")) {
                boolean negate = accept("NOT");
                expect("NULL");
                return isNull(value) != negate;
            }
            boolean negate = accept("NOT");
            if (accept("IN")) {
                expect("(");
                boolean found = false;
                do {
                    found |= compare(value, literal()) == 0;
                } while (accept(","));
                expect(")");
                return found != negate;
            }
            if (accept("LIKE")) {
                Object pattern = literal();
                boolean match = value != null && pattern != null && likePattern(String.valueOf(pattern))
                        .matcher(String.valueOf(value)).matches();
                return match != negate;
            }
            String op = tokens.get(pos++);
            Object right = literal();
            if (isNull(value) || right == null) {
                return ("!=".equals(op) || "<>".equals(op)) ? isNull(value) != (right == null) : false;
            }
            int c = compare(value, right);
            switch (op) {
                case "=":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                default:
                    throw new IllegalArgumentException("unknown operator '" + op + "'");
            }
        }
    }

    private static boolean isNull(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    private static Pattern likePattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Compares a row value with a literal by the row value's type; -2 stands for "not equal, no order" when null. */
    private static int compare(Object value, Object literal) {
        if (value == null || literal == null) {
            return value == literal ? 0 : -2;
        }
        String text = String.valueOf(literal).trim();
        if (value instanceof Boolean) {
            boolean b = "true".equalsIgnoreCase(text) || "1".equals(text);
            return Boolean.compare((Boolean) value, b);
        }
        if (value instanceof Date) {
            Date d = parseDate(text);
            if (d != null) {
                return ((Date) value).compareTo(d);
            }
        }
        BigDecimal left = toNumber(value);
        BigDecimal right = toNumber(text);
        if (left != null && right != null) {
            return left.compareTo(right);
        }
        return String.valueOf(value).compareTo(text);
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Date parseDate(String text) {
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                sdf.setLenient(false);
                return sdf.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
