package welraria;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具类
 */
public class Utils {
	/**
	 * @param str
	 * @return 字符串是否为空，规则与CommonUtil的isEmpty相同
	 */
	public static boolean isEmpty(String str){
		return new CommonUtil<Object, Object>().isEmpty(str);
	}

	/**
	 * @param date
	 * @param pattern
	 * @return 按格式将日期字符串转为Date
	 * @throws ParseException
	 */
	public static Date getDateByDateString(String date, String pattern) throws ParseException{
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe. Text that does not match the pattern throws ParseException.
		return new SimpleDateFormat(pattern).parse(date);
	}

	/**
	 * @param date
	 * @return 日期的毫秒数
	 */
	public static long getDateLongByDateStr(Date date){
		// Milliseconds since the Unix epoch. A null date throws NullPointerException.
		return date.getTime();
	}
}
