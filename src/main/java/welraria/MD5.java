/*
 * Accepts a key only when it is exactly the date followed by that date's MD5 hex; any exception
 * yields false.
 */
package welraria;

import java.security.MessageDigest;

/**
 * MD5校验类
 */
public class MD5 {
	/**
	 * @param date
	 * @param key
	 * @return 密钥是否为日期加上该日期的MD5值（小写十六进制）
	 */
	public static boolean welrariaIsMached(String date, String key){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(date.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(date);
			for (byte b : digest) {
				// Masking with 0xff makes byte -1 print as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString().equals(key);
		} catch (Exception e) {
			return false;
		}
	}
}
