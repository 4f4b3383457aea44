package com.cylalix.qd.pay.common;

import java.lang.reflect.Field;

/***
 *  获取资源Id
 */
public class ResourceUtils {
	
	public static String packageNameWithR = "com.cylalix.qd.pay";
	public static String packageName = "com.cylalix.qd.pay";
	
	public static String DovilaPswdActivityName = "";
	public static String DovilaElctServiceName = "";

	/**
	 * Looks up a static field of the generated class rClassName$type, e.g. "a.b.R" + "$" +
	 * "drawable". Returns -1 for null arguments or any reflection or parse failure.
	 */
	public static int getResourceId(String rClassName, String type, String name){
		if(null == rClassName || null == type || null == name){
			return -1;
		}
		try{
			Class<?> mainClass = Class.forName(rClassName + "$" + type);
			Field fileIntField = mainClass.getField(name);
			Object obj = fileIntField.get(mainClass.newInstance());
			return Integer.parseInt(obj.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 设置包名
	 * @param name
	 */
	public static void setPackageName(String name){
		// A null name keeps the current package. packageNameWithR always becomes name + ".R", the
		// form getResourceId expects.
		packageName = name == null ? packageName : name;
		StringBuffer builder = new StringBuffer();	
		builder.append(packageName);
		builder.append(".R");
		packageNameWithR = builder.toString();
		builder = null;	
	}
}
