package com.callavia.android.utilities;

public class Utility {
    private static final String BASE_URL = "https://news-site.example/";

    /** The site's base url without its scheme, ending in "/". */
    public static String getBaseUrlWithoutPrefix() {
        return BASE_URL.substring(BASE_URL.indexOf("://") + 3);
    }
}
