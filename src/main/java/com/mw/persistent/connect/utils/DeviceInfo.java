/*
 * Collects device and app identity for a dispatch request and signs it. Caller-set static values
 * (uid, SN, service id) sit beside values from ProductInfo, NetWorkUtil and the app manifest's
 * meta-data. getDeviceInfo2Json and getDispatchParams each gather these with a fresh random round
 * and a seconds timestamp, and getSign hashes the app secret together with that pair. The statics
 * are shared process-wide, so they must be set before parameters are built to be included.
 */
package com.mw.persistent.connect.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static String mUid;
    /**
     * Protected rather than private because ProductInfo, in the same package, reads it directly.
     */
    protected static String mSn;
    private static String mServiceId;

    public static void setUid(final String uid) {
        mUid = uid;
    }

    public static String getUid() {
        return mUid;
    }

    public static void setSN(final String sn) {
        mSn = sn;
    }

    public static String getSN() {
        // A null or empty stored SN falls back to the device serial. ProductInfo.getAppVersion
        // applies the same test on mSn to choose its version format.
        if (TextUtils.isEmpty(mSn)) {
            return ProductInfo.getProductSerial();
        } else {
            return mSn;
        }
    }

    public static String getServiceId() {
        return mServiceId;
    }

    public static void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public static String getAppKey(final Context context) {
        String key = "";
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns "" when the package lookup fails or there is no meta-data. A meta-data
            // bundle without the key yields null from getString instead.
            if (appInfo.metaData == null) {
                MLog.w("PersistentConnect", "Get AppKey failed!");
            } else {
                key = appInfo.metaData.getString("PC_APP_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }

    public static String getAppSecret(final Context context) {
        String secret = "";
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                MLog.w("PersistentConnect", "Get AppSecret failed!");
            } else {
                secret = appInfo.metaData.getString("PC_APP_SECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return secret;
    }

    public static String getDeviceInfo2Json(final Context context) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so an unset uid or service id is left out of the JSON
            // rather than written as null.
            json.putOpt("sn", getSN());
            json.putOpt("mac", NetWorkUtil.getMacAddress(context));
            json.putOpt("client_ip", NetWorkUtil.getIP(context));
            json.putOpt("os", "android");
            json.putOpt("os_version", ProductInfo.getProductOSVersion());
            json.putOpt("app_version", ProductInfo.getAppVersion(context));
            json.putOpt("device_type", ProductInfo.getProductModel());
            json.putOpt("uid", getUid());
            json.putOpt("service_id", getServiceId());
            json.putOpt("action", "dispatch");
            json.putOpt("app_key", getAppKey(context));
            // The secret itself is not sent, only a sign made from it, as in getDispatchParams.
            String round = UUID.randomUUID().toString();
            // Seconds, not milliseconds. The same round and timestamp are both written out and
            // passed to getSign, so the sign matches the fields sent beside it.
            long timestamp = System.currentTimeMillis() / 1000;
            json.putOpt("round", round);
            json.putOpt("sign", getSign(context, round, timestamp));
            json.putOpt("timestamp", timestamp);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers receive an empty string, not null, when building the JSON fails.
            return "";
        }
    }

    /**
     * Unlike the JSON form, this adds dns and version, and has no service_id. Any exception
     * stops filling, so the map may come back partial or empty.
     */
    public static HashMap<String, String> getDispatchParams(
            final Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {

            String round = UUID.randomUUID().toString();
            long timestamp = System.currentTimeMillis() / 1000;

            // Unlike putOpt, HashMap.put keeps null values, so unset fields appear here as keys
            // mapped to null.
            map.put("sn", DeviceInfo.getSN());
            map.put("mac", NetWorkUtil.getMacAddress(context));
            map.put("client_ip", NetWorkUtil.getIP(context));
            map.put("os", "android");
            map.put("os_version", ProductInfo.getProductOSVersion());
            map.put("app_version", ProductInfo.getAppVersion(context));
            map.put("device_type", ProductInfo.getProductModel());
            map.put("uid", DeviceInfo.getUid());
            map.put("action", "dispatch");
            map.put("app_key", DeviceInfo.getAppKey(context));
            // Only the first entry from getDns is used. If this throws, the later fields round,
            // sign, timestamp and version stay unset.
            map.put("dns", NetWorkUtil.getDns()[0]);
            map.put("round", round);
            map.put("sign", getSign(context, round, timestamp));
            map.put("timestamp", String.valueOf(timestamp));
            // Fixed number sent as the version field; it is not read from the package.
            int versionCode = 110;
            map.put("version", String.valueOf(versionCode));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    // SHA1 over secret + round + timestamp
    private static String getSign(final Context context, String round,
                                  long timestamp) {
        // Plain concatenation: secret "s", round "r" and timestamp 42 give "sr42". A null secret
        // puts the text "null" at the front.
        String key = getAppSecret(context) + round + timestamp;
        return MD5Util.SHA1(key);
    }
}
