// Stand-in for the host server's TiVoCharset, which can't be had: TiVo boxes show ISO-8859-1 only.
package com.torvatro.util;

public class TiVoCharset
{
    /** s with each character outside ISO-8859-1 replaced by '?'. */
    public static String fix(String s)
    {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c > 0xff ? '?' : c);
        }
        return b.toString();
    }
}
