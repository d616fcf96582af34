// Stand-in for the host platform: the value conversions the host applies when a field is read or set,
// and when a filter compares a stored value with a given one.
package kdhost;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type == Object.class) {
            return v;
        }
        if (type == Boolean.class) {
            return toBoolean(v);
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(v);
        }
        if (type == Long.class) {
            return toLong(v);
        }
        if (type == String.class) {
            return toText(v);
        }
        if (type == Date.class) {
            return toDate(v);
        }
        return v;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return v != null;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A date as the runner prints it: the day, and the time when it is not midnight. */
    public static String format(Date d) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(d);
        String time = new SimpleDateFormat("HH:mm:ss").format(d);
        return "00:00:00".equals(time) ? day : day + " " + time;
    }
}
