package kd.imc.bdm.common.util;

import java.nio.charset.Charset;
import java.util.Base64;

/** Stand-in for module kd.imc.bdm: Base64 of text. */
public class Base64Util {

    public static String decodeToString(String text, String charset) {
        return new String(Base64.getDecoder().decode(text), Charset.forName(charset));
    }

    public static String encode(String text, String charset) {
        return Base64.getEncoder().encodeToString(text.getBytes(Charset.forName(charset)));
    }
}
