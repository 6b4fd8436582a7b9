/*
 * Helpers for files and storage. delAllFile and delFolder call each other to empty and then remove
 * directory trees. The StatFs helpers report the free bytes on external storage, and the remaining
 * methods build app-private directory paths, creating them when asked.
 */
package com.selnevel.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileUtils {
	/**
	 * Deletes everything inside path but keeps path itself. It returns quietly if path does not
	 * exist or is a plain file.
	 */
	public static void delAllFile(String path) {
       
 
        File file = new File(path);
        if (!file.exists()) {
           return;
        }
        if (!file.isDirectory()) {
           return;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
           // Avoids doubling the separator: "dir/" and "dir" both give "dir/name".
           if (path.endsWith(File.separator)) {
              temp = new File(path + tempList[i]);
           } else {
               temp = new File(path + File.separator + tempList[i]);
           }
           try {
              if (temp.isFile()) {
                 temp.delete();
              }
              if (temp.isDirectory()) {
                 // Children go first because a directory can only be deleted when empty. delFolder
                 // then runs delAllFile on the now-empty directory again and removes it.
                 delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
                 delFolder(path + "/" + tempList[i]);//再删除空文件夹
              }
           } catch (Exception e) {
        	   	// Errors on one entry are logged, and the loop goes on with the remaining entries.
        	   	if(Common.DEBUG)
        	   		LogUtil.e("", "删除资源文件出错！！");
           } 
        }
       
       
       
    }
	
	/**
	 * Unlike delAllFile, this also removes the folder itself once its contents are gone.
	 */
	public static void delFolder(String folderPath) {
       try {
           delAllFile(folderPath); //删除完里面所有内容
           File folder = new File(folderPath);
           folder.delete(); //删除空文件夹
        } catch (Exception e) {
        	if(Common.DEBUG)
        		LogUtil.e("", "删除资源文件出错！！");
        }
    }
	
	 /** 
     * 获取SDCARD的路径. 
     */ 
    public static File getSDcardDir() {         
        return Environment.getExternalStorageDirectory(); 
    }
    
    /** 
     * 获取SDCARD剩余存储空间 
     * @return sdcard可用空间，单位B 
     */ 
    public static long getSdcardFreeSpace() { 
            return getSdcardFreeSpace(getSDcardDir().getAbsolutePath()); 
    } 
     
    /** 
     * 获取SDCARD剩余存储空间 
     * @return sdcard可用空间，单位B 
     */ 
    public static long getSdcardFreeSpace(String sdcardPath) { 
            try { 
                    StatFs sf = new StatFs(sdcardPath); 
                    //sdcard可用空间，单位byte 
                    sf.restat(sdcardPath);
                    long blockSize = sf.getBlockSize(); 
                    int blockNums = sf.getAvailableBlocks(); 
                    // The int block count is widened to long before multiplying, so large volumes
                    // do not overflow. For example, 1000 blocks × 4096 bytes gives 4096000.
                    return blockNums * blockSize; 
            } catch (IllegalArgumentException e) { 
            } 
             
            // Reached when StatFs rejects the path.
            return 0; 
    } 
 
    /** 
     * 获取app的files目录. 
     * 
     * @return /data/data/<application package>/files 
     */ 
    public static File getFilesDir(Context ctx) { 
            return ctx.getApplicationContext().getFilesDir(); 
    }
    /** 
     * 在指定目录下创建子目录. 
     * 
     * @return 创建的目录，参数无效时返回null 
     */
    public static File createDir(File filesDir, String strDir) {
    	// A null parent or an empty name gives null. The result of mkdirs is not checked, so the
    	// returned File may still not exist.
    	if(filesDir == null || strDir == null || strDir.length()==0)
    		return null;
        File dir = new File(filesDir + File.separator + strDir + File.separator); 
        if (!dir.exists()) { 
                dir.mkdirs(); 
        }
		return dir;
    }

	public static String getPluginDir(Context context, String pPluginName) {
		// Only builds the path, with a trailing separator; for plugin "p" it is
		// "<filesDir>/plugins/p/". Nothing is created on disk.
		return context.getFilesDir().getAbsolutePath() + "/plugins/" + pPluginName + File.separator;
	}
}
