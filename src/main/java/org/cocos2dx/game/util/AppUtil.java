/*
 * Sorts navigation URLs by scheme into web links and schemes served by system apps. Both methods
 * go through Uri.parse, so a string with no scheme gives a null scheme, and neither method returns
 * true for it.
 */
package org.cocos2dx.game.util;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sorts the URLs that a page navigates to.
 */
public class AppUtil {

    // Schemes that system apps serve: dialer, messages, mail and maps.
    private static final List<String> SYSTEM_SCHEMES = Arrays.asList("tel", "sms", "smsto", "mailto", "geo");

    /**
     * True for http and https URLs, the scheme in any case.
     */
    public static boolean isLink(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isSystemScheme(String url) {
        String scheme = Uri.parse(url).getScheme();
        // Locale.ROOT keeps the lowercasing the same on every device, so "TEL:1" matches "tel".
        return scheme != null && SYSTEM_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
    }
}
