/*
 * Builds random alphanumeric strings by drawing each character independently from a fixed
 * 62-character alphabet with one shared Random.
 */
package welraria;

import java.util.Random;

/**
 * 随机字符串工具类
 */
public class RandomUtil {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random RANDOM = new Random();

	/**
	 * @param length
	 * @return 由字母和数字组成的指定长度随机字符串
	 */
	public static String generateString(int length){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// A length of zero or less gives an empty string.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
