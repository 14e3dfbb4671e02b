/*
 * Keeps connectivity, Wi-Fi and telephony service handles in a singleton built by init(Context).
 * getInstance refuses to work until init has run. getLocalIpAddress is static and does not depend
 * on the singleton: it scans the network interfaces directly and returns a routable address as
 * text.
 */
package com.pridalio.android.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkInfo2 {

	static NetworkInfo2 instance = null;
	/**
	 * initialized is set only in init and is never reset.
	 */
	public static boolean initialized = false;

	
	public ConnectivityManager connectivityManager = null;
	WifiManager wifiManager = null;
	WifiInfo wifiInfo = null;
	public TelephonyManager telephonyManager = null;
	public String networkType;

	/**
	 * 
	 * singleton
	 */
	private NetworkInfo2(Context context) {
		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// The Wi-Fi connection info is captured once, when the object is built, and does not
		// follow later network changes.
		wifiInfo = this.wifiManager.getConnectionInfo();
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static void init(Context context) {
		// Each call replaces the singleton; callers of getInstance before init get an Error.
		NetworkInfo2.instance = new NetworkInfo2(context);
		initialized = true;
	}

	public static NetworkInfo2 getInstance() {
		// An Error is thrown rather than an Exception, so a catch (Exception) in a caller will not
		// catch it.
		if (!initialized) throw new Error("initialize first before calling getInstance() method");
		return NetworkInfo2.instance;
	}

	public static String getLocalIpAddress(){
		String ret = "";
		
		try {
			String address;
			// The result is the first non-loopback, non-link-local address in enumeration order,
			// IPv4 or IPv6. If the enumeration is null, or any call throws, the method returns "".
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						address = inetAddress.getHostAddress();
						// A scoped IPv6 text such as "2001:db8::1%wlan0" is cut at '%' to give
						// "2001:db8::1".
						if( address.indexOf('%')== -1 ) {
							return address;
						} else {
							return address.substring(0, address.indexOf('%'));
						}
					}
				}
			}
		} catch(Exception e) {
			return "";
		}
		
        return ret;
		
	}
}
