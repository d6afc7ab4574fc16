/*
 * Deletes a file or a directory tree recursively, and joins several files into one by reading them
 * in order through a single SequenceInputStream. Deletion is static. compound is an instance
 * method that keeps its stream list and iterator in fields, so one instance should run one join at
 * a time. It reports progress through CompListener: start, then completion or filed.
 */
package com.dalrora.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 这是个文件工具类
 * 
 */
public class FileUtil {
	
	/**
	 * 删除文件夹
	 * @param Path 文件路径
	 * @return 删除成功则返回true
	 */
	public static boolean deleteDirOrFile(String Path) {
		return deleteDirOrFile(new File(Path));
	}
	
	/**
	 *  删除目录（文件夹）以及目录下的文件
	 * @param   dir   被删除目录的文件夹路径(被删除文件的File)
	 * @return 由一个文件删除而引起的一系列文件删除所有删除成功则返回true
	 */
	public static boolean deleteDirOrFile(File dir) {
		// A path that does not exist counts as already deleted.
		if (!dir.exists()) {
			return true;
		}
		// Children are deleted depth-first. The first failure stops the walk and returns false,
		// and the remaining entries stay in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
//			递规的方式删除文件夹
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirOrFile(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
	
	/**
	 * 组合文件
	 * @param pathStrings 待组合文件路径集合
	 * @param outpath 输出文件路径
	 * @param listener 组合文件监听器
	 */
	public void compound(String[] pathStrings,String outpath,CompListener listener){
		// start() is called before any I/O, so a failure that follows is still paired with
		// filed().
		listener.start();
		try {
			File outfile = new File(outpath);
			// An existing output file is deleted here, and the FileOutputStream below recreates it
			// empty, so its old content is never kept.
			if(!outfile.exists()){
				outfile.createNewFile();
			}else{
				outfile.delete();
			}
			// Clears inputs left over from an earlier call on this instance.
			arrayList.clear();
			for(int i=0;i<pathStrings.length;i++){
				File filein = new File(pathStrings[i]);
				// All inputs are opened first, so a missing input aborts the join before any bytes
				// are written.
				FileInputStream fileInputStream = new FileInputStream(filein);
				arrayList.add(fileInputStream);
			}
			FileOutputStream fileOutputStream = new FileOutputStream(outfile);
			it = arrayList.iterator();
			// Adapts the list iterator to the Enumeration that SequenceInputStream needs. The
			// stream reads each input to its end and then moves to the next one in array order.
			Enumeration<InputStream> elements = new Enumeration<InputStream>() {
				@Override
				public boolean hasMoreElements() {
					return it.hasNext();
				}
				
				@Override
				public InputStream nextElement() {
					return it.next(); 
				}
			};
			SequenceInputStream sequenceInputStream = new SequenceInputStream(elements);
			byte[] buf = new byte[1024];
			while (true) {
				// For example, inputs of 1500 and 600 bytes are read as 1024, 476 and 600 bytes,
				// and then -1 after the last input ends, giving a 2100-byte output.
				int len = sequenceInputStream.read(buf);
				if (len == -1) {
					break;
				}
				fileOutputStream.write(buf, 0, len);
			}
			fileOutputStream.close();
			sequenceInputStream.close();
			listener.completion();
		} catch (Exception e) {
			// Any exception, whether from opening, reading or writing, is reported only through
			// filed().
			listener.filed();
		}
	}
	ArrayList<FileInputStream> arrayList = new ArrayList<>();
	Iterator<FileInputStream> it;
	CompListener listener; 
	/**
	 * 组合文件监听接口
	 *
	 */
	public interface CompListener{
		public void start();//开始组合
		public void completion();//组合完成
		public void filed();//组合失败
	}
}
