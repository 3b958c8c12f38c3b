/*
 * Small file helpers: adding up the bytes under a directory tree, showing a byte count in binary
 * units, and copying one file to a path whose parent directories are created first.
 */
package com.quaravik.camera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {
	
	/**
	 * Walks the tree depth-first, adding each file's length and also each subdirectory's own
	 * length before its contents. A null path, or one that is not a directory, gives 0.
	 */
	public static long getFolderSize(File path) {  
		        long fileSize = 0;  
		        if(path == null)
		            return 0;
				if (!path.isDirectory())
				    return 0;
				File[] subFiles = path.listFiles();  
		        if (null != subFiles){  
			  
				            for (File eachFile : subFiles) {  
                    if (eachFile.isFile()) {
						                   // 文件叠加大小  
						                   fileSize += eachFile.length();  
						                   continue;  
				            }  
				  
                    if (eachFile.isDirectory()) {
						                   // 目录叠加大小  
						                   fileSize += eachFile.length();  
				                    // 递归调用  
						                    fileSize += getFolderSize(eachFile);  
						                    continue;  
						            }  
						        }  
				  
				        }  
		        return fileSize;  
		    }
	
	/**
	 * Steps are powers of 1024 with two decimals: 1536 gives "1.50KB", and 1073741824 and above
	 * use "G".
	 */
	public static String formatFileSize(long inLen) {
		DecimalFormat df = new DecimalFormat("#.00");
		String s = "";
		if (inLen < 1024) {
			s = inLen + "B";
		} else if (inLen < 1048576) {
			s = df.format(inLen / 1024.0) + "KB";
		} else if (inLen < 1073741824) {
			s = df.format(inLen / 1048576.0) + "MB";
		} else {
			s = df.format(inLen / 1073741824.0) + "G";
		}

		return s;
	}

	/**
	 * Copies in 1 KB chunks, and both streams close on every path. Any exception, including a
	 * missing source, makes the result false.
	 */
	public static boolean copyFile(String srcFilePath, String destFilePath) {
		boolean ret = false;
		try {
			File path= new  File(destFilePath);
			File parent = path.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			try (InputStream inStream = new FileInputStream(srcFilePath);
				 OutputStream outStream = new FileOutputStream(destFilePath)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = inStream.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
			}
			ret = true;
		} catch (Exception e) {

		}

		return ret;
	}
	
	
}
