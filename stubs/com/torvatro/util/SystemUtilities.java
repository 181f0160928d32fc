// Stand-in for the host server's SystemUtilities, which can't be had: the user's real name and
// this machine's host name.
package com.torvatro.util;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SystemUtilities
{
    /** The real name in the user's passwd entry (up to the first comma), else the login name. */
    public static String actualUserName(String user)
    {
        try {
            for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
                String[] fields = line.split(":", -1);
                if (fields.length > 4 && fields[0].equals(user)) {
                    String realName = fields[4].split(",", -1)[0].trim();
                    if (realName.length() > 0) {
                        return realName;
                    }
                }
            }
        } catch (IOException e) {
            Debug.println(1, "SystemUtilities: can't read /etc/passwd", e);
        }
        return user;
    }

    public static String hostname()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}
