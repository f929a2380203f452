package com.a.a.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Matches a leading "is" or "get".
     */
    public static final Pattern PREFIX_PATTERN = Pattern.compile("^is|^get");

    public static String join(Collection collection, String separator) {
        return join(collection, separator, false);
    }

    /**
     * Concatenate values with specified separator string.
     * 
     * @param collection
     *      Collection of values
     * @param separator
     *      Separator string
     * @return
     *      Resulting string
     */
    public static String join(Collection collection, String separator, boolean inQuotes) {
        // Every element is cast to String, so any other type throws ClassCastException. Separators
        // go only between elements, and an empty collection gives "".
        StringBuffer buf = new StringBuffer();
        Iterator i = collection.iterator();
        while (i.hasNext()) {
        	if (inQuotes) 
        		buf.append("\"" + ((String)i.next()) + "\"");
        	else
        		buf.append((String)i.next());
            if (i.hasNext()) {
                buf.append(separator);
            }
        }
        return buf.toString();
    }

    public static String join(String[] elements, String separator) {
        return join(elements, separator, false);
    }

    /**
     * Concatenate values with specified separator string.
     * 
     * @param elements
     *      Array of values
     * @param separator
     *      Separator string
     * @param inQuotes
     * 		Encapsulate each element with quotes?
     * @return
     *      Resulting string
     */
    public static String join(String[] elements, String separator, boolean inQuotes) {
        // Arrays.asList wraps the array, so the array must not be null.
        return join(Arrays.asList(elements), separator, inQuotes);
    }

    /**
     * Split string into substrings by specified delimiter.
     * 
     * @param str
     *      String for splitting
     * @param delimiter
     *      Delimiter
     * @return
     *      Array of substrings
     */
    public static String[] split(String str, String delimiter) {
        // With no delimiter present, the whole string is the single element. Inner and leading
        // empty pieces are kept and a trailing empty piece is dropped. For example, ",a,,b," with
        // "," gives ["", "a", "", "b"].
        int indexOf = str.indexOf(delimiter);
        if (indexOf == -1) {
            return new String[] { str };
        }
        List substrings = new ArrayList<>();
        int oldIndexOf = 0;
        
        while (indexOf != -1) {
            substrings.add(str.substring(oldIndexOf, indexOf));
            oldIndexOf = indexOf + delimiter.length();
            indexOf = str.indexOf(delimiter, oldIndexOf);
        }
        if (oldIndexOf != str.length()) {
            substrings.add(str.substring(oldIndexOf));
        }
        return (String[])substrings.toArray(new String[substrings.size()]);
    }
}
