/*
 * Collects an origin, a destination and region names, and turns them into route-planning intents
 * for several map apps. Coordinates arrive as doubles and are stored as strings, and each builder
 * reads the same fields to write its own app's URI format. The two Baidu builders emit intent:
 * URIs aimed at a phone or tablet package, the AMap builder makes a route URI restricted to its
 * package, and the Tencent builder makes a qqmap URI. Each builder uses its Context only to read
 * the app name for the source or referer parameter.
 */
package com.elmetra.qws.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.URISyntaxException;

import org.litepal.R;

public class MapNaviParam {
    private String destination_name;
    private String destination_lat;
    private String destination_lng;
    private String origin_name;
    private String origin_lat;
    private String origin_lng;

    private String region;
    private String origin_region;
    private String destination_region;

    /**
     * Always returns true, so callers get no check that an origin or destination was set.
     */
    public boolean checkParams() {//参数不做校验，总是可用

        return true;
    }

    //构建百度地图intent
    public Intent buildBaiDuMapIntent(Context context) throws URISyntaxException {
        // Origin and destination are written as latlng:lat,lng, as name:x, or as both joined by a
        // bar; the bar is added only when both a coordinate pair and a name exist, and with
        // neither the parameter stays empty.
        StringBuffer sbf = new StringBuffer("intent://map/direction?");
        sbf.append("origin=");
        if (!TextUtils.isEmpty(origin_lat) && !TextUtils.isEmpty(origin_lng)) {
            sbf.append("latlng:").append(origin_lat).append(",");
            sbf.append(origin_lng);
            if (!TextUtils.isEmpty(origin_name)) {
                sbf.append("|");
            }
        }
        if (!TextUtils.isEmpty(origin_name)) {
            sbf.append("name:").append(origin_name);
        }
        sbf.append("&destination=");

        if (!TextUtils.isEmpty(destination_lat) && !TextUtils.isEmpty(destination_lng)) {
            sbf.append("latlng:").append(destination_lat).append(",");
            sbf.append(destination_lng);
            if (!TextUtils.isEmpty(destination_name)) {
                sbf.append("|");
            }
        }
        if (!TextUtils.isEmpty(destination_name)) {
            sbf.append("name:").append(destination_name);
        }

        // Coordinates are declared as gcj02 and driving mode is fixed; any region field left unset
        // is appended by StringBuffer as the text null.
        sbf.append("&coord_type=gcj02").
                append("&mode=driving").
                append("&region=").append(region).
                append("&origin_region=").append(origin_region).
                append("&destination_region=").append(destination_region).
                append("&src=示例企业|").append(context.getString(R.string.app_name)).
                append("#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

        // Intent.getIntent parses the intent: URI, taking the scheme and package from its #Intent
        // fragment, and throws URISyntaxException on a malformed string.
        return Intent.getIntent(sbf.toString());
    }

    //构建百度地图平板版intent
    public Intent buildBaiDuHDMapIntent(Context context) throws URISyntaxException {
        // Builds the same URI as buildBaiDuMapIntent; only the package in the fragment differs,
        // naming the tablet build.
        StringBuffer sbf = new StringBuffer("intent://map/direction?");
        sbf.append("origin=");
        if (!TextUtils.isEmpty(origin_lat) && !TextUtils.isEmpty(origin_lng)) {
            sbf.append("latlng:").append(origin_lat).append(",");
            sbf.append(origin_lng);
            if (!TextUtils.isEmpty(origin_name)) {
                sbf.append("|");
            }
        }
        if (!TextUtils.isEmpty(origin_name)) {
            sbf.append("name:").append(origin_name);
        }
        sbf.append("&destination=");

        if (!TextUtils.isEmpty(destination_lat) && !TextUtils.isEmpty(destination_lng)) {
            sbf.append("latlng:").append(destination_lat).append(",");
            sbf.append(destination_lng);
            if (!TextUtils.isEmpty(destination_name)) {
                sbf.append("|");
            }
        }
        if (!TextUtils.isEmpty(destination_name)) {
            sbf.append("name:").append(destination_name);
        }

        sbf.append("&coord_type=gcj02").
                append("&mode=driving").
                append("&region=").append(region).
                append("&origin_region=").append(origin_region).
                append("&destination_region=").append(destination_region).
                append("&src=示例企业|").append(context.getString(R.string.app_name)).
                append("#Intent;scheme=bdapp;package=com.baidu.BaiduMap.pad;end");

        return Intent.getIntent(sbf.toString());


    }

    //构建高德地图intent
    public Intent buildAMapIntent(Context context) throws URISyntaxException {
        // Unlike the other builders, this one appends every parameter unconditionally, so any
        // field left unset appears as null in the URI.
        StringBuffer sbf = new StringBuffer("androidamap://route?");
        sbf.append("sourceApplication=").append(context.getString(R.string.app_name))
                .append("&slat=").append(origin_lat).append("&slon=").append(origin_lng).append("&sname=").append(origin_name)
                .append("&dlat=").append(destination_lat).append("&dlon=").append(destination_lng).append("&dname=").append(destination_name)
                .append("&dev=0").append("&m=0").append("&t=2");
        // With flags 0, parseUri reads the string as a plain data URI; the package, category and
        // action set next confine it to the AMap app as a VIEW intent.
        Intent intent_a = Intent.parseUri(sbf.toString(), 0);
        intent_a.setPackage("com.autonavi.minimap");
        intent_a.addCategory("android.intent.category.DEFAULT");
        intent_a.setAction("android.intent.action.VIEW");
        return intent_a;
    }

    //构建腾讯地图intent
    public Intent buildQQMapIntent(Context context) throws URISyntaxException {
        // Each optional name or coordinate pair is added on its own, preceded by an ampersand
        // unless the buffer already ends with one; an empty field is left out rather than sent
        // blank.
        StringBuffer sbf = new StringBuffer("qqmap://map/routeplan?");
        sbf.append("type=drive");
        if (!TextUtils.isEmpty(origin_name)) {
            if (!sbf.toString().endsWith("&")) sbf.append("&");
            sbf.append("from=").append(origin_name);

        }
        if (!TextUtils.isEmpty(origin_lat) && !TextUtils.isEmpty(origin_lng)) {
            if (!sbf.toString().endsWith("&")) sbf.append("&");
            sbf.append("fromcoord=").append(origin_lat).append(",").append(origin_lng);
        }
        if (!TextUtils.isEmpty(destination_name)) {
            if (!sbf.toString().endsWith("&")) sbf.append("&");
            sbf.append("to=").append(destination_name);

        }
        if (!TextUtils.isEmpty(destination_lat) && !TextUtils.isEmpty(destination_lng)) {
            if (!sbf.toString().endsWith("&")) sbf.append("&");
            sbf.append("tocoord=").append(destination_lat).append(",").append(destination_lng);
        }
        sbf.append("&policy=0").append("&referer=").append(context.getString(R.string.app_name));
        return Intent.parseUri(sbf.toString(), 0);
    }

    public void setOrigin_name(String origin_name) {
        this.origin_name = origin_name;
    }

    /**
     * String.valueOf keeps the double's text, so 31.5 becomes "31.5"; once both parts of a pair
     * are set, every builder that checks coordinates takes the coordinate branch.
     */
    public void setOrigin_lat(double origin_lat) {
        this.origin_lat = String.valueOf(origin_lat);
    }

    public void setOrigin_lng(double origin_lng) {
        this.origin_lng = String.valueOf(origin_lng);
    }

    public void setDestination_lat(double destination_lat) {
        this.destination_lat = String.valueOf(destination_lat);
    }

    public void setDestination_lng(double destination_lng) {
        this.destination_lng = String.valueOf(destination_lng);
    }

    public void setDestination_name(String destination_name) {
        this.destination_name = destination_name;
    }

    /**
     * Only the two Baidu builders read region.
     */
    public void setBaiDuRegion(String region) {
        this.region = region;
    }

    public void setOrigin_region(String origin_region) {
        this.origin_region = origin_region;
    }

    public void setDestination_region(String destination_region) {
        this.destination_region = destination_region;
    }

    @Override
    public String toString() {
        return "MapNaviParam{" +
                "origin_lat='" + origin_lat + '\'' +
                ", origin_lng='" + origin_lng + '\'' +
                ", origin_name='" + origin_name + '\'' +
                ", destination_lat='" + destination_lat + '\'' +
                ", destination_lng='" + destination_lng + '\'' +
                ", destination_name='" + destination_name + '\'' +
                ", region='" + region + '\'' +
                ", origin_region='" + origin_region + '\'' +
                ", destination_region='" + destination_region + '\'' +
                '}';
    }
}
