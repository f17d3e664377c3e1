/*
 * Checks at startup that a property value carries an eight-character date that passes
 * MD5.welrariaIsMached and has not yet passed, and stops the JVM otherwise. A separate helper
 * sends a plain-text email over SMTP and reports success with a string.
 */
package welraria;

import java.util.Date;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class Validate {
	
	
	public static void ExpirationCheck(){
		try {
			String strs = welraria.PropertyUtil.getProperty("welraria","/welraria.properties");
			//若字符串为空  直接关闭系统
			if(strs == null || "".equals(strs)){
				CloseSystem();
			}else{
				//日期+md5校验后，可以匹配   保留日期  否则关闭系统
				if(MD5.welrariaIsMached(strs.substring(0, 8), strs)){
					//取出日期
					String validateDate = strs.substring(0, 8); 
					// The JVM exits only when the current value is strictly greater than the
					// parsed date's.
					long validateTime = Utils.getDateLongByDateStr(Utils.getDateByDateString(validateDate, "yyyyMMdd"));
					long nowTime = Utils.getDateLongByDateStr(new Date());
					if(nowTime > validateTime){
						CloseSystem();
					}
				}else{
					CloseSystem();
				}
			}
		} catch (Exception e) {
			// Any exception, such as a value shorter than eight characters in substring, is
			// printed and the system keeps running.
			e.printStackTrace();
		}
		
	}
	
	public static void CloseSystem(){
    	System.exit(0);//关闭虚拟机
	}
	/**
	 * 邮箱验证
	 * @param emailUrl
	 * @param emailContent
	 * @return null 发送失败
	 *         发送成功！ 发送成功
	 */
	public String emailValidate(String emailUrl,String emailContent){
		String result = null;
		
		SimpleEmail email = new SimpleEmail();
		// Host and port fall back to defaults when the system properties are unset; a non-numeric
		// port throws NumberFormatException before the try.
		email.setHostName(System.getProperty("mail.smtp.host", "smtp.163.com"));
		email.setSmtpPort(Integer.parseInt(System.getProperty("mail.smtp.port", "25")));
		email.setAuthentication("sender@mail.example", "YOUR_SMTP_PASSWORD");
		try {
			email.addTo(emailUrl, "尊敬的用户");
			email.setFrom("sender@mail.example", "服务外包网");
			email.setSubject("邮箱随机码验证");
			email.setCharset("UTF-8");
			email.setMsg(emailContent);
			email.send();
			result = "发送成功！";
		} catch (EmailException e) {
			e.printStackTrace();
		}
        // Null when sending throws EmailException, otherwise the success text.
        return result;
    }  
	
}
