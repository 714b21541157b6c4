package com.elmetra.qws.utils;

public class UrlUtils
{
    /**
     * Only checks for a leading "http", so https URLs pass unchanged. null is returned as is.
     */
    public static String addHttpPrefix(String url)
    {
        if(url != null && !url.startsWith("http"))
        {
            return "http://" + url;
        }
        else
        {
            return url;
        }
    }
    
    public static String addHttpsPrefix(String url)
    {
        if(url != null && !url.startsWith("http"))
        {
            return "https://" + url;
        }
        else
        {
            return url;
        }
    }
    
}
