package com.mw.persistent.connect.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		DeviceInfo.setSN(null);
		DeviceInfo.setUid(null);
	}

	private PackageInfo packageInfo() {
		return shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName());
	}

	@Test
	public void bothDispatchFormsSignWithTheSecretAndLeaveItOut() throws Exception {
		// the app's manifest meta-data
		Bundle metaData = new Bundle();
		metaData.putString("PC_APP_KEY", "key1");
		metaData.putString("PC_APP_SECRET", "secret1");
		packageInfo().applicationInfo.metaData = metaData;

		HashMap<String, String> params = DeviceInfo.getDispatchParams(mContext);
		JSONObject json = new JSONObject(DeviceInfo.getDeviceInfo2Json(mContext));

		assertEquals("key1", params.get("app_key"));
		assertEquals(sha1("secret1" + params.get("round") + params.get("timestamp")), params.get("sign"));
		assertFalse(json.has("app_secret"));
		assertEquals(sha1("secret1" + json.getString("round") + json.getLong("timestamp")), json.getString("sign"));
	}

	private static String sha1(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%040x", new BigInteger(1, digest));
	}

	@Test
	public void deviceJsonFallsBackToSerialAndLeavesOutUnsetUid() throws Exception {
		JSONObject json = new JSONObject(DeviceInfo.getDeviceInfo2Json(mContext));

		assertEquals(Build.SERIAL, json.getString("sn"));
		assertEquals("dispatch", json.getString("action"));
		assertFalse(json.has("uid"));
	}

	@Test
	public void appVersionIsBuildIdWithSnElseVersionName() {
		packageInfo().versionName = "2.5";
		assertEquals("2.5", ProductInfo.getAppVersion(mContext));

		ShadowBuild.setId("ABC1");
		ShadowBuild.setVersionIncremental("4 2");
		DeviceInfo.setSN("SN1");
		assertEquals("ABC1.42", ProductInfo.getAppVersion(mContext));
	}
}
