/*
 * Requests permission recommendations for a list of package names from a remote service.
 * getRecommendPerms first requires that the MD5 of the channel string matches an entry in a fixed
 * list. It then builds a protobuf request holding the packages, a random key and a UserHabitInfo
 * assembled from device and locale data. The request is POSTed, through the proxy set by setProxy
 * when there is one. The reply body is decrypted with the same key, Base64-decoded and merged into
 * a PkgPermResponse. An empty response comes back when the channel is unknown, no packages are
 * given, the URL is malformed or the body is empty.
 */
package com.zenralix.protocol;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.PkgPermRequest;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.PkgPermRequest.PkgInfo;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.PkgPermResponse;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.UserHabitInfo;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.UserHabitInfo.UserDeviceInfo;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.UserHabitInfo.UserIdentityInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class LBERecommendPkgPerm {

	private static final String SERVER_URL = "http://sc2.permservice.example/pkgperm";
	
	/**
	 * Static, so one setProxy call affects every later request; null means a direct connection.
	 */
	private static Proxy proxy = null;
	public static void setProxy(Proxy proxy){
		LBERecommendPkgPerm.proxy = proxy;
	}
	
	/**
	 * Tries the telephony device id, then ANDROID_ID, then Build.SERIAL read by reflection on SDK
	 * above 8, each only if the previous gave null or empty; failures of the first and third are
	 * swallowed, and "UNKNOWN" is returned if all are empty.
	 */
	private static String getDeviceIdentity(Context context){
		String result = null;
		try{
			result = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}catch(Exception ex){}
		if(result == null || result.length() == 0){
			result = android.provider.Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if((result == null || result.length() == 0) && android.os.Build.VERSION.SDK_INT > 8){
			try{
				Field serialField = android.os.Build.class.getDeclaredField("SERIAL");
				serialField.setAccessible(true);
				result = (String)serialField.get(null);
			}catch(Exception ex){}
		}
		if((result == null || result.length() == 0)){
			return "UNKNOWN";
		}else{
			return result;
		}
	}
	
	/**
	 * Returns "wifi" whenever Wi-Fi is enabled, whether or not it is connected; otherwise it names
	 * only EDGE, GPRS, UMTS and UNKNOWN and returns "none" for every other cellular type.
	 */
	private static String getNetworkType(Context context, TelephonyManager tm){
		String typeName = "none";
		WifiManager wM = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try{
			if(wM.isWifiEnabled()){
				return "wifi";
			}
		}catch(Exception ex){}
		switch(tm.getNetworkType()){
			
		case TelephonyManager.NETWORK_TYPE_EDGE:
			typeName = "edge";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			typeName = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			typeName = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			typeName = "unknown";
			break;
		default:
			break;
		}
		return typeName;
	}
	
	private static final String[] MD5_HASHES = {
			"b59ccec83bbec6a9dabc4c622a801b92",
			"7af1faa0b15b1790afb48591a19ad961",
			"0391b2a61d46199d0f659012830e0338" };
	
	private static UserHabitInfo buildUserHabitInfo(Context context, final String channel, final int channelIndex){
		UserHabitInfo.Builder habitBuilder = UserHabitInfo.newBuilder();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		UserIdentityInfo.Builder identityInfoBuilder = UserIdentityInfo.newBuilder();
		String deviceIdentity = "";
		try{
			// Sends the uppercase hex SHA-1 of the identity string; if hashing throws, the
			// unhashed identity is sent instead.
			deviceIdentity = HexUtil.toHex(MessageDigest.getInstance("SHA-1").digest(getDeviceIdentity(context).getBytes())).toUpperCase();
		}catch(Exception ex){
			deviceIdentity = getDeviceIdentity(context);
		}
		identityInfoBuilder.setImei(deviceIdentity);
		identityInfoBuilder.setSelfName("com.zenralix.protocol.pkgperm");
		identityInfoBuilder.setSelfVersion(1);
		identityInfoBuilder.setChannel(channel);
		
		UserDeviceInfo.Builder deviceInfoBuilder = UserDeviceInfo.newBuilder();
		deviceInfoBuilder.setDeviceCountry(tm.getSimCountryIso());
		deviceInfoBuilder.setLocalLanguage(Locale.getDefault().getLanguage());
		deviceInfoBuilder.setNetworkCountry(tm.getNetworkCountryIso());
		deviceInfoBuilder.setConfigLanguage(Locale.getDefault().getLanguage());
		deviceInfoBuilder.setNetworkType(getNetworkType(context, tm));
		deviceInfoBuilder.setDeviceModel(android.os.Build.MANUFACTURER + ","
				+ android.os.Build.MODEL);
		deviceInfoBuilder.setDeviceOs(android.os.Build.ID);
		deviceInfoBuilder.setNetCarrier(tm.getNetworkOperatorName());
		deviceInfoBuilder.setSdkInt(android.os.Build.VERSION.SDK_INT);
		
		// Whole days since the epoch, by integer division of milliseconds by 86,400,000.
		habitBuilder.setDate(System.currentTimeMillis() / (1000 * 60 * 60 * 24));
		habitBuilder.setIdentityInfo(identityInfoBuilder.build());
		habitBuilder.setDeviceInfo(deviceInfoBuilder.build());
		
		// zeros up to the matched channel index, then a single 1 at that index
		for(int i = 0; i < channelIndex; ++i){
			habitBuilder.addCntOfUsrClick(0);
		}
		// For channelIndex 2 the list becomes [0, 0, 1].
		habitBuilder.addCntOfUsrClick(1);
		return habitBuilder.build();
	}
	
	/**
	 * Returns the position of the channel's hex MD5 in MD5_HASHES, or -1 when nothing matches or
	 * MD5 is unavailable; getBytes uses the platform default charset.
	 */
	private static int indexOfKnownMd5(String channel){
		int index = 0;
		try{
			String hash = HexUtil.toHex(MessageDigest.getInstance("MD5").digest(channel.getBytes())).toLowerCase();
			for(; index < MD5_HASHES.length; ++index){
				if(hash.equalsIgnoreCase(MD5_HASHES[index])){
					break;
				}
			}
			if(index >= MD5_HASHES.length){
				return -1;
			}else{
				return index;
			}
		}catch(NoSuchAlgorithmException ex){
			return -1;
		}
	}
	
	public static PkgPermResponse getRecommendPerms(String[] pkgs, Context context, String channel) throws InvalidProtocolBufferException, IOException{
		PkgPermRequest.Builder requestBuilder = PkgPermRequest.newBuilder();
		PkgPermResponse.Builder responseBuilder = PkgPermResponse.newBuilder();
		int hashIndex = indexOfKnownMd5(channel);
		if(-1 == hashIndex){
			return responseBuilder.build();
		}
		if(pkgs.length == 0){
			return responseBuilder.build();
		}
		for(int i = 0; i < pkgs.length; ++i){
			PkgInfo.Builder pkgInfoBuilder = PkgInfo.newBuilder();
			pkgInfoBuilder.setPackageName(pkgs[i]);
			requestBuilder.addInfos(pkgInfoBuilder);
		}
		// The key is the hex form of the bit pattern of a random double; it goes into the request,
		// and the same string later decrypts the reply.
		final String key = Long.toHexString(Double.doubleToLongBits(new SecureRandom().nextDouble()));
		requestBuilder.setKey(key);
		requestBuilder.setHabit(buildUserHabitInfo(context, channel, hashIndex));
		
		ByteArrayOutputStream server_response = new ByteArrayOutputStream();
		HttpURLConnection conn = null;
		try{
			URL url  = new URL(SERVER_URL);
			if(proxy != null){
				conn = (HttpURLConnection) url.openConnection(proxy);
			}else{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "UTF-8");
			conn.getOutputStream().write(requestBuilder.build().toByteArray());
			conn.getOutputStream().flush();
			conn.getOutputStream().close();
			byte[] buff = new byte[1024];
			InputStream isr = conn.getInputStream();
			int len = 0;
			// Reads the reply in 1024-byte chunks until end of stream and keeps the whole body in
			// memory.
			while((len = isr.read(buff)) != -1){
				server_response.write(buff, 0, len);
				server_response.flush();
			}
			isr.close();
		}catch(MalformedURLException ex){
			ex.printStackTrace();
			return responseBuilder.build();
		}catch(IOException ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			// Runs on success, on the early return and on the rethrow alike, so the connection is
			// released on every path.
			if(conn != null){
				conn.disconnect();
			}
		}
		if(server_response.size() == 0){
			server_response.close();
			return responseBuilder.build();
		}else{
			// decrypt with the request key; the result is the Base64 form of the response message
			RC4 cipher = new RC4();
			cipher.init(cipher.keyBytes(key));
			String plain_server_response = cipher.decrypt(server_response.toByteArray());
			try{
				server_response.close();
			}catch(IOException ex){
				ex.printStackTrace();
				return responseBuilder.build();
			}
			// Base64.decode throws IllegalArgumentException on malformed text, and mergeFrom
			// throws InvalidProtocolBufferException if the bytes are not a valid message.
			responseBuilder.mergeFrom(Base64.decode(plain_server_response));
			return responseBuilder.build();
		}
	}
}
