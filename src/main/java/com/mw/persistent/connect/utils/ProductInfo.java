/*
 * Reads device and OS details from android.os.Build as strings for DeviceInfo's request fields.
 * Most getters remove every space and turn the text "<NULL>" (in any case) into an empty string.
 * getAppVersion instead chooses between a build-based string and the app's package version name.
 */
package com.mw.persistent.connect.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public class ProductInfo {
	
	// 机型
	public static String getProductModel(){
		// Example: a model of "AB 12" comes back as "AB12".
		String model = Build.MODEL.replace(" ", "") ;
		if(model == null || model.equalsIgnoreCase("<NULL>")){
			model = "" ;
		}
		return model ;
	}
	
	// 序列号
	public static String getProductSerial(){
		// Build.SERIAL needs API level 9, and older levels return the literal "unknow". Unlike the
		// other getters, spaces are kept here.
		if(Build.VERSION.SDK_INT >= 9){
			String serial = Build.SERIAL ; // android2.3以上支持
			if(serial == null || serial.equalsIgnoreCase("<NULL>")){
				serial = "" ;
			}
			return serial ;
		}else{
			return "unknow" ;
		}
	}
	
		public static String getProductVersion(){
			String version = Build.DISPLAY.replace(" ", "") ;
			if(version == null || version.equalsIgnoreCase("<NULL>")){
				version = "" ;
			}
			return version ;
		}

	
	// 制造商
	public static String getProductManufacturer(){
		String manufacture = Build.MANUFACTURER.replace(" ", "") ;
		if(manufacture == null || manufacture.equalsIgnoreCase("<NULL>")){
			manufacture = "" ;
		}
		return manufacture ;
	}
	
	// 品牌
	public static String getProductBrand(){
		String brand = Build.BRAND.replace(" ", "") ;
		if(brand == null || brand.equalsIgnoreCase("<NULL>")){
			brand = "" ;
		}
		return brand ;
	}
	
	// 设备
	public static String getProductDevice(){
		String device = Build.DEVICE.replace(" ","") ;
		if(device == null || device.equalsIgnoreCase("<NULL>")){
			device = "" ;
		}
		return device ;
	}

	public static String getProductIncremental(){
		String incremental = Build.VERSION.INCREMENTAL.replace(" ","") ;
		if(incremental == null || incremental.equalsIgnoreCase("<NULL>")){
			incremental = "" ;
		}
		return incremental ;
	}
	
	// 获取版本号
	public static String getProductOSVersion(){
		String productVer = Build.VERSION.RELEASE.replace(" ", "") ;
		if(productVer == null || productVer.equalsIgnoreCase("<NULL>")){
			productVer = "" ;
		}
		return productVer ;
	}
	
	public static String getAppVersion(final Context context) {
		// A non-empty SN set through DeviceInfo.setSN switches to the build id plus the
		// incremental version, so ID "X1" and incremental "7" give "X1.7". Otherwise the package
		// versionName is returned, or "" if the package is not found.
		if (!TextUtils.isEmpty(DeviceInfo.mSn)) {
			return Build.ID + "." + ProductInfo.getProductIncremental();
		} else {
			String name = "";
			try {
				name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return name;
		}
	}
}
