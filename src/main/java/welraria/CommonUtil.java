package welraria;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonUtil<V,P> {
	/**
	 * @param vo
	 * @param po
	 * @return 利用反射技术将VO实体中的值copy至Po中
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	public P updateTransformPo(V vo, P po,Boolean containsEmpty) throws SecurityException, IllegalArgumentException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException, InstantiationException{
		if(vo != null && po != null){
			// Only methods declared on the runtime classes themselves are matched; inherited
			// getters and setters are ignored.
			Method[] voMethods = vo.getClass().getDeclaredMethods();
			Method[] poMethods = po.getClass().getDeclaredMethods();
			List<String> autowireList = getAutowireFieldNameList(voMethods, poMethods);
			po = invokePoSetter(vo,po, autowireList,containsEmpty);
			return po;
		}
		// Returns null, not po, when either argument is null.
		return null;
	}
	
	/**
	 * @param vo
	 * @param poClassName
	 * @return 
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * 利用反射技术将VO中与PO同名的字段值autowire至新建的PO中
	 */
	public P getTransformPo(V vo,String poClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchFieldException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException{
		if(vo != null){
			Class<P> poClazz = getPoClass(poClassName);
			Method[] voMethods = vo.getClass().getDeclaredMethods();
			Method[] poMethods = poClazz.getDeclaredMethods();
			List<String> autowireList = getAutowireFieldNameList(voMethods, poMethods);
			// The PO class needs an accessible no-argument constructor; blank strings are never
			// copied here.
			P po = poClazz.newInstance();
			po = invokePoSetter(vo,po, autowireList,false);
			return po;
		}
		return null;
	}
	
	/**
	 * @param vo
	 * @return 将VO中的set属性set为null
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public V lazyLoadingSetNull(V vo) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{
		if(vo != null){
			Field[] fields = vo.getClass().getDeclaredFields();
			for (Field field : fields) {
				// Only fields declared exactly as java.util.Set (simple name "Set") are cleared;
				// subtypes such as HashSet are kept.
				if(field.getType().getSimpleName().equals("Set")){
					vo.getClass().getDeclaredMethod(setter(field.getName()), field.getType()).invoke(vo, new Object[]{null});
				}
			}
			return vo;
		}
		return null;
	}
	
	
	
	
	/**
	 * Set values are treated like null so lazily loaded collections are never copied.
	 */
	private Boolean isNullOrSet(Object obj){
		if(obj instanceof Set){
			return true;
		}else if(obj == null){
			return true;
		}else{
			return false;
		}
	}
	
	public Boolean isEmpty(Object obj){
		// The regex strips all whitespace, so "  " counts as empty, as do null and any Set.
		if(obj instanceof String && ((String)obj).replaceAll("\\s*","").equals("")){
			return true;
		}else{
			return isNullOrSet(obj);
		}
	}
	
	/**
	 * @param vo
	 * @param po
	 * @param autowireList
	 * @return 根据反射机制将VO的值取出传入PO中
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	private P invokePoSetter(V vo,P po, List<String> autowireList,Boolean containsEmpty) throws SecurityException, NoSuchMethodException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException{
		Class<V> voClazz = (Class<V>)vo.getClass();
		Class<P> poClazz = (Class<P>)po.getClass();
		for (int i = 0; i < autowireList.size(); i++) {
			Method voGetter = voClazz.getDeclaredMethod(getter(autowireList.get(i)));
			// The setter is looked up by the declared field's type, so a matched getter/setter
			// pair whose field is absent or named differently throws NoSuchFieldException.
			Method poSetter = poClazz.getDeclaredMethod(setter(autowireList.get(i)), poClazz.getDeclaredField(autowireList.get(i)).getType());
			// With containsEmpty true, blank strings are still copied; only null and Set values
			// are skipped. With false, whitespace-only strings are skipped too, leaving the
			// existing PO value in place.
			if(!(containsEmpty?isNullOrSet(voGetter.invoke(vo)):isEmpty(voGetter.invoke(vo)))){
				poSetter.invoke(po, voGetter.invoke(vo));
			}
		}
		return po;
	}
	
	/**
	 * @param voMethods
	 * @param poMethods
	 * @return 获取Method中所有字段的get和set方法的后缀供invokePoSetter方法使用
	 */
	private List<String> getAutowireFieldNameList(Method[] voMethods,Method[] poMethods){
		String voSub = "get";
		String poSub = "set";
		List<String> voList = new ArrayList<String>();
		List<String> poList = new ArrayList<String>();
		for (int i = 0; i < voMethods.length; i++) {
			if(voMethods[i].getName().indexOf(voSub) == 0){
				voList.add(voMethods[i].getName().substring(voSub.length(),voMethods[i].getName().length()));
			}
		}
		for (int i = 0; i < poMethods.length; i++) {
			if(poMethods[i].getName().indexOf(poSub) == 0){
				poList.add((poMethods[i].getName()).substring(poSub.length(),poMethods[i].getName().length()));
			}
		}
		return getSameElementList(voList, poList);
	}
	
	
	/**
	 * @param voList
	 * @param poList
	 * @return 获取两个List里相同的元素值并首字母变小写
	 */
	private List<String> getSameElementList(List<String> voList,List<String> poList){
		List<String> newList = new ArrayList<String>();
		for (int i = 0; i < voList.size(); i++) {
			for (int j = 0; j < poList.size(); j++) {
				if(poList.get(j).equals(voList.get(i))){
					newList.add(voList.get(i).substring(0, 1).toLowerCase()+voList.get(i).substring(1));
				}
			}
		}
		return newList;
	}
	
	/**
	 * @param poName
	 * @return 根据类的全类名创建一个Class对象
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private Class<P> getPoClass(String poName) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		return (Class<P>) Class.forName(poName);
	}
	
	/**
	 * @param fieldName
	 * @return 生成该字段的get方法名
	 */
	private String getter(String fieldName){
		// fieldName must be non-empty, otherwise substring throws; e.g. "name" gives "getName".
		return "get"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1,fieldName.length());
	}
	
	/**
	 * @param fieldName
	 * @return 生成该字段的set方法名
	 */
	private String setter(String fieldName){
		return "set"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1,fieldName.length());
	}
	
	/**
	 * @return 以String类型返回当前时间
	 */
	public String getCurrentTime(){
		// A new formatter per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return df.format(new Date());
	}
	
	
	/**
	 * @param <T>
	 * @param sql
	 * @param t
	 * @return 根据传入的包装类判断sql语句总条数组成
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public <T> String decideWhere(String sql,T t) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		if(t !=null){
			Boolean flag = false;
			Class<? extends Object> clazz = t.getClass();
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				Method method;
				// Names are compared with ==, so this relies on field names being interned strings
				// as returned by reflection; the getter is looked up only for the fields that are not
				// skipped, and any of those without a matching getter throws NoSuchMethodException.
				if(!((field.getName() =="pageIndex") || (field.getName() =="pageSize") ||(field.getName() =="serialVersionUID")) && (method = clazz.getDeclaredMethod(getter(field.getName()))) !=null && (!isEmpty(method.invoke(t)))){
					flag = true;
				}
			}
			if(flag){
				// Only the " where 1=1" prefix is appended, so callers can add " and ..." clauses;
				// with no non-empty field the SQL is returned unchanged.
				sql += " where 1=1";
			}
			return sql;
		}else{
			return sql; 
		}
	}
	
	public <T> T paramMap2Vo(T vo,Map<String, String> paramMap) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException{
		String type;Method method;
		Class<? extends Object> vClass = vo.getClass();
		Field[] fields = vClass.getDeclaredFields();
		Set<String> set = paramMap.keySet();
		for(String key : set){
			for (Field field : fields) {
				if(field.getName().equals(key)){
					method = vClass.getDeclaredMethod(setter(field.getName()), field.getType());
					type = field.getGenericType().toString();
					executeInvoke(method, type, vo, paramMap.get(key));
				}else if(field.getName().equals(key.split("\\.")[0])){
					// The nested object the VO already holds is filled; only when it is null is a new one
					// made, and then the nested field type needs an accessible no-argument constructor.
					Object instance = vClass.getDeclaredMethod(getter(field.getName())).invoke(vo);
					if(instance == null){
						instance = field.getType().newInstance();
					}
					Field[] instanceFields = instance.getClass().getDeclaredFields();
					for(Field instanceField : instanceFields){
						if(instanceField.getName().equals(key.split("\\.")[1])){
							method = field.getType().getDeclaredMethod(setter(key.split("\\.")[1]), instanceField.getType());
							executeInvoke(method,instanceField.getGenericType().toString(), instance, paramMap.get(key));
						}
					}
					method = vClass.getDeclaredMethod(setter(key.split("\\.")[0]), instance.getClass());
					method.invoke(vo, instance);
				}
			}
		}
		return vo;
	}
	private <T> void executeInvoke(Method method,String type,T vo,String value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// Matching is on the generic type's string, so primitive fields (e.g. "int") and other
		// types are silently left unset; a non-numeric value makes valueOf throw
		// NumberFormatException.
		if (type.equals("class java.lang.String")) {//字段为String类型
			method.invoke(vo, value);
		}else if(type.equals("class java.lang.Integer")){
			method.invoke(vo, Integer.valueOf(value));
		}else if(type.equals("class java.lang.Double")){
			method.invoke(vo, Double.valueOf(value));
		}else if(type.equals("class java.lang.Long")){
			method.invoke(vo, Long.valueOf(value));
		}else if(type.equals("class java.lang.Short")){
			method.invoke(vo, Short.valueOf(value));
		}else if(type.equals("class java.lang.Boolean")){
			method.invoke(vo, Boolean.valueOf(value));
		}
	}
}
