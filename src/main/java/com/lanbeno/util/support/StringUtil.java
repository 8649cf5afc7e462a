/*
 * Holds static string helpers and lookup data: two number formats, word lists for true and false,
 * and a map keyed by twelve value types. nullToEmpty turns null into "" and is what keeps
 * XmlUtils.getAttribute from returning null.
 */
package com.lanbeno.util.support;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class StringUtil
{
    private final static Log log = LogFactory.getLog(StringUtil.class);
    private final static Object[] EMPTY_ARGS = new Object[0];
    /**
     * integerFormat shows no decimals and decimalFormat always shows two. Example: 3 gives "3.00"
     * and 3.456 gives "3.46".
     */
    private final static DecimalFormat integerFormat = new DecimalFormat("###0");
    private final static DecimalFormat decimalFormat = new DecimalFormat("###0.00");
    /**
     * The true and false lists pair up by position: "y"/"n", "是"/"否", "1"/"0".
     */
    private final static String[] trueValues = new String[]
    {
    "y", "yes", "true", "t", "是", "1",
    };
    private final static String[] falseValues = new String[]
    {
    "n", "no", "false", "f", "否", "0",
    };
    private static Map supportedTypes = new HashMap();

    /**
     * Only the keys matter; every value is an empty string. Primitive classes and their wrappers
     * are separate keys, for example int.class and Integer.class.
     */
    static
    {
        supportedTypes.put(int.class, "");
        supportedTypes.put(long.class, "");
        supportedTypes.put(double.class, "");
        supportedTypes.put(boolean.class, "");
        supportedTypes.put(Integer.class, "");
        supportedTypes.put(Long.class, "");
        supportedTypes.put(Double.class, "");
        supportedTypes.put(BigDecimal.class, "");
        supportedTypes.put(String.class, "");
        supportedTypes.put(Date.class, "");
        supportedTypes.put(Boolean.class, "");
        supportedTypes.put(byte[].class, "");
    }

    private StringUtil() {}

    public static String nullToEmpty(String str)
    {
        return str == null ? "" : str;
    }
}
