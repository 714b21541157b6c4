/*
 * Stateless helpers that fill URL templates from string resources with the given numbers or IMEI.
 * buildEncryptedUrl differs: it returns a digest of the current token joined with a value rather
 * than a template URL.
 */
package com.elmetra.qws.utils;

import android.content.Context;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.submarine.R;

public class UrlBuilder {

    public String buildG500LockUrl(Context context, String imei) {
        // String.format over the resource text gives the same result as passing imei as a format
        // argument to getString.
        return String.format(context.getString(R.string.url_g500_lock), imei);
    }

    public String buildFaqUrl(Context context, int missCount, int category, int page) {
        return context.getString(R.string.url_faq, missCount, category, page);
    }

    public String buildFaq2Url(Context context) {
        return context.getString(R.string.url_faq2);
    }

    // Digest of the token followed by the given value
    public String buildEncryptedUrl(Context context, String prefix) {
        // The token is read from the HttpMethods instance on each call; token "t" and prefix "p"
        // digest "tp".
        return DigestUtil.digest(String.format("%s%s", HttpMethods.getInstance(context).getToken(), prefix));
    }

    public String buildWarrantyTimeUrl(Context context, int month, int weekday, int itemCount) {
        return context.getString(R.string.url_warranty_time, month, weekday, itemCount);
    }

    public String buildIndustryMapUrl(Context context, int page) {
        return context.getString(R.string.url_industry_map, page);
    }
}
