package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for module kd.imc.bdm: date parsing. */
public class DateUtils {

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when blank. */
    public static Date handleDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + text, e);
        }
    }
}
