/*
 * Loads plugin jars from the app's private files and classes from them. On first use, loadModule
 * copies moduleName.jar out of the plugins folder, then wraps it in a DexClassLoader whose parent
 * is the app's own loader. loadPluginClass then resolves a class by name from any given loader.
 * The load status is kept per instance and is only stored and read here.
 */
package com.elrerel.base;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;

// 动态加载类

public class DynamicLoad {
	private final static String TAG = DynamicLoad.class.getName();
	
	public final static int LOAD_FAIL = 0;//下载失败状态
	public final static int LOAD_SUC = 1;//下载成功状态
	public final static int LOAD_DOWNING = 2;//下载中状态
	public final static int LOAD_DOWN = 3;//下载完成状态
    /**
     * -1 matches none of the four status constants above.
     */
    private int load_status = -1;//下载状态
    
    public int getLoad_status() {
		return load_status;
	}
    
	public void setLoad_status(int loadstatus) {
		this.load_status = loadstatus;
	}
    
    /**
     * 加载指定的类并返回类对象
     * @param name 需要加载类的名字
     * @return 返回指定类的对象
     */
    @SuppressWarnings("rawtypes")
    public static Class<?> loadPluginClass(final ClassLoader classLoader, final String name) {
      //使用给定的类加载器加载指定名字为name的类
      Class<?> ret = null;
      try {
    	  if(classLoader == null || name == null || name.equals("")) {
    		  return null;
    	  }
        // initialize = true runs the class's static initializers during this call.
        ret = Class.forName(name, true, classLoader);
      } catch (ClassNotFoundException e) {
        Logger.e(TAG, "loadPluginClass " + e.toString());
        e.printStackTrace();
      }
      return ret;
    }
    
    public static DexClassLoader loadModule(Context ctx, String moduleName) {
    	String dexPackageName = getDexPackageName(moduleName);
        String loadDir = ctx.getFilesDir().getPath() + "/modules";
        String loadFile = loadDir + "/" + dexPackageName;
        File moduleFile = new File(loadFile);
    	//文件不存在就拷贝一份
    	if(!moduleFile.exists()) {
			boolean isSuc = FilesUtils.CopyFile(ctx, dexPackageName, "plugins", loadDir, 1);
			if(!isSuc) {
				//复制失败，就删除文件，防止文件为空
				moduleFile.delete();
				return null;
			}
    	}
    	
    	return createDexClassLoader(ctx, loadFile, moduleName);
    }
    
    public static String getDexPackageName(String moduleName) {
        return moduleName + ".jar";
    }
    
	private static DexClassLoader createDexClassLoader(Context ctx, String dexPath, String moduleName) {
        File dexOutputDir = ctx.getDir("dex", Context.MODE_PRIVATE);
        String dexOutputPath = dexOutputDir.getAbsolutePath();
        String nativeLibDir = ctx.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
        // Optimized dex goes to the private "dex" dir and native libraries are looked up in the
        // private "lib" dir. With the app loader as parent, classes the app already has are taken
        // from it first.
        return new DexClassLoader(dexPath, dexOutputPath, nativeLibDir, ctx.getClassLoader());
    }

}
