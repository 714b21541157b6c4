/*
 * Static helpers that compile the given regex on every call and return matched text: findAll
 * collects every whole match in order, findFirst returns only the first match or null.
 */
package com.elmetra.qws.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
    public static final String NUMBER_REGEX = "[0-9]{1,}";

    public static List<String> findAll(String source, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(source);
        // The capacity is the number of capturing groups in the regex, which is only a sizing
        // hint; the list grows as matches are added.
        List<String> result = new ArrayList<String>(m.groupCount());
        while (m.find()) {
            // group() with no index is the whole match, so capturing groups are never returned
            // separately.
            result.add(m.group());
        }
        return result;
    }

    public static String findFirst(String source, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(source);
        if (m.find()) {
            return m.group();
        } else {
            return null;
        }
    }
}
