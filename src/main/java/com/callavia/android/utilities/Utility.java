package com.callavia.android.utilities;

public class Utility {
    /** The site's base url, https://news-site.example/, without its scheme. */
    public static String getBaseUrlWithoutPrefix() {
        return "news-site.example/";
    }
}
