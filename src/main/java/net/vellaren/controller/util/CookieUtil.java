package net.vellaren.controller.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtil {

    /**
     * 取cookie的值,没有时返回null
     */
    public static String getCookie(HttpServletRequest request, String name) {
        // getCookies returns null when the request carries no cookie at all. If several cookies
        // share the name, the first one wins.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
