/*
 * A string counts as empty when it is null or equals "".
 */
package dk.dalretec.customers.vd.core.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }
}
