// Stand-in for the host server's URLUnescaper, which can't be had: decodes %XX sequences as UTF-8.
package com.torvatro.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URLUnescaper
{
    /** s with its %XX sequences decoded; a '+' stays a '+'. */
    public static String unescapeWithoutPlusToSpace(String s)
    {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
