/*
 * Static text helpers with no shared state: filling {key} tokens from a map, title-casing words,
 * and stripping a repeated prefix and suffix.
 */
package com.allalin.articlelibrary.util.categories;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TWXString {

    /**
     * Matches a brace pair around one or more non-brace characters. "{}" and nested braces do not
     * match, and group 1 is the key.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([^{}]+)\\}");

    /**
     * Each {key} whose key is in the map becomes the map's value; other tokens stay as they are.
     */
    public static String remapString(String text, Map<String, String> map) {
        if (text == null || map == null) {
            return text;
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = map.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal. An unknown key puts the whole
            // token back, so "{city}/{zip}" with only city mapped to "Bern" gives "Bern/{zip}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String toTitleCase(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            // Only the first character and those after whitespace are title-cased, so "hELLO
            // wORLD" gives "Hello World".
            result.append(start ? Character.toTitleCase(c) : Character.toLowerCase(c));
            start = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /**
     * Removes every leading and trailing occurrence of trim: "/3/" with "/" gives "3".
     */
    public static String trimStringByString(String text, String trim) {
        // The isEmpty check keeps the loops from running without end, as startsWith and endsWith
        // are true for an empty argument.
        while (!trim.isEmpty() && text.startsWith(trim)) {
            text = text.substring(trim.length());
        }
        while (!trim.isEmpty() && text.endsWith(trim)) {
            text = text.substring(0, text.length() - trim.length());
        }
        return text;
    }
}
