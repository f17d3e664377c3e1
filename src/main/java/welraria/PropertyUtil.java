package welraria;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 读取配置文件类
 */
public class PropertyUtil {
	private static Properties props;
    
	/**
	 * @param filePath
	 * 加载资源文件
	 */
    private static synchronized void loadProps(String filePath){
        // Every call reloads the file into the one shared static Properties; getPropertyMap and
        // getProperty(key, defaultValue, filePath) hold the class lock over loading and lookup,
        // getProperty(key, filePath) looks up outside it and may see another file's keys.
        props = new Properties();
        InputStream in = null;
        try{
            in = PropertyUtil.class.getResourceAsStream(filePath); 
            props.load(in);
        }catch(Exception e){  
        	System.out.print("读取配置文件路径:"+filePath+"失败！");
        }finally{
            try{
                if(in!=null){
                    in.close();
                }
            }catch(IOException e){
            	
            }
        }
    }
    /**
	 *@param filePath
	 * @return 获取Map集合的资源文件
	 */
	public static synchronized Map<String, String> getPropertyMap(String filePath){
        Map<String, String> data = null;
        loadProps(filePath);
        Enumeration<String> enums = (Enumeration<String>) props.propertyNames();
        // Returns null, not an empty map, when the file is missing or has no keys.
        if(enums.hasMoreElements()){
        	data = new HashMap<String, String>(); 
	        while (enums.hasMoreElements()){
	        	String key = enums.nextElement();
	        	data.put(key, props.getProperty(key));
	        }
			return data;
        }else {
			return data;
		}
    }
	
    /**
	 * @param key
	 * @return
	 * 根据键值获取属性值
	 */
	public  static String getProperty(String key,String filePath){
        loadProps(filePath);
        return props.getProperty(key);
    }
    
    /**
	 * @param key
	 * @param defaultValue
	 * @return
	 * 根据键值获取属性值
	 */
	public static synchronized String getProperty(String key, String defaultValue,String filePath){
        loadProps(filePath);
        return props.getProperty(key, defaultValue);
    }
	}
