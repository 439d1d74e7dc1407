package com.pelverix.util.old;

import android.content.Context;
import android.text.TextUtils;

import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CreatContent {

	private String text = "";
	
	public CreatContent(Context c){
		
	}
	public CreatContent(){
		
	}
	/**
	 * 解密书籍文件，生成txt文件
	 *    
	 * @param path 书籍文件路径，若已是txt文件则直接返回
	 * @param book
	 * @return 解密后的txt文件路径，取不到密钥时返回null
	 * @throws Exception
	 */

	public static String decryptBook(String path, Book book) throws Exception {
		File file = new File(path);

		// The extension check ignores case. A path that is already a txt file is returned as it
		// is, with no copy made.
		if (path != null && path.toLowerCase().endsWith(".txt")) {
			return path;
		}

		// bookKey2 is used only when it is longer than 10 characters. Otherwise the key comes from
		// PathUtil.getBookKeyPath, and with no key at all the method returns null.
		String key = book.getBookKey2() != null && book.getBookKey2().length() > 10 ? book
				.getBookKey2() : null;
		key = TextUtils.isEmpty(key) ? PathUtil.getBookKeyPath(book) : key;
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		FileInputStream in = null;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;

		int bufferLength = BookKeyUtil.getBufferSize(file.length());

		String decrptPath = PathUtil.getTempPath(book);
		// the temp directory is made by its users (PathUtil.mkAllDirs leaves it out)
		new File(decrptPath).getParentFile().mkdirs();
		try {
			in = new FileInputStream(file);

			// Any existing file at the decrypted path is overwritten.
			fos = new FileOutputStream(decrptPath);
			bos = new BufferedOutputStream(fos);

			byte[] buffer = new byte[bufferLength];
			int len;
			len = in.read(buffer);
			while (len != -1) {
				// Reads shorter than getMinLength() are written out undecrypted. Only the first 16
				// characters of the key are used.
				if (len >= BookKeyUtil.getMinLength()) {
					BookKeyUtil.decrypt(buffer, key.substring(0, 16));
				}

				bos.write(buffer, 0, len);
				len = in.read(buffer);
			}
			bos.flush();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return decrptPath;
	}

}
