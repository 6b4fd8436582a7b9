/*
 * Calls the static setParams(String, Object[]) of a class loaded through one of the shared
 * DexClassLoaders or, when none applies, through this class's own loader.
 */
package com.elrerel.base;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;

// 通过模块的类加载器调用类的静态 setParams
public class ReflectUtil {
	private final static String TAG = ReflectUtil.class.getName();

	private static HashMap<String, DexClassLoader> loaders = null;

	public static void setLoaders(HashMap<String, DexClassLoader> dexLoaders) {
		loaders = dexLoaders;
	}

	public static HashMap<String, DexClassLoader> getLoaders() {
		return loaders;
	}

	/**
	 * loaderName 为 "" 或该加载器不存在时用应用自己的类加载器
	 */
	public static Object invoke(String loaderName, String className, String methodName, Object... args) {
		ClassLoader loader = null;
		if (loaders != null && loaderName != null && !loaderName.equals("")) {
			loader = loaders.get(loaderName);
		}
		if (loader == null) {
			loader = ReflectUtil.class.getClassLoader();
		}
		try {
			Class<?> clazz = Class.forName(className, true, loader);
			// methodName is not looked up as a method: it goes to setParams as the first argument,
			// with args as the array.
			Method method = clazz.getMethod("setParams", String.class, Object[].class);
			// The receiver is null because the method is static; its return value is passed back,
			// and any failure yields null.
			return method.invoke(null, methodName, args);
		} catch (Exception e) {
			Logger.e(TAG, "invoke " + className + "." + methodName + " " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
