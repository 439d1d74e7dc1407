/*
 * Parses an ebk2 book file. loadFile reads a fixed 104-byte header field by field, inflates the
 * compressed head block that follows into a chapter table, and can inflate the text blocks after
 * it into a separate output file. All reads advance one DataInputStream, so the steps must follow
 * the file layout in order. loadFileName reads just the 64-byte title at byte 12, falling back to
 * the file name.
 */
package com.pelverix.model;

import com.pelverix.util.old.ByteDecoder;
import com.pelverix.util.old.ByteDecoderImpl;
import com.pelverix.util.old.Decompressor;
import commonutil.StringUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EbkBook implements Serializable {

	private static final long serialVersionUID = 1L;
	private int bookId;

	private int headDataSize;

	private int ebkVersion;

	private int ebkSize;
	
	private String bookName;

	private int unZipTxtFileSize;

	private int headCompressSize;

	private int firstCompressBlockSize;

	private int chapterCount;

	private int compressBlockCount;

	private int mediaCount;

	private int mediaDataLength;

	private int txtCompressSize;

	private List<EbkChapter> chapterList;

	public EbkBook() {

	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public void setHeadDataSize(int headDataSize) {
		this.headDataSize = headDataSize;
	}

	public void setEbkVersion(int ebkVersion) {
		this.ebkVersion = ebkVersion;
	}

	public void setEbkSize(int ebkSize) {
		this.ebkSize = ebkSize;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setUnZipTxtFileSize(int unZipTxtFileSize) {
		this.unZipTxtFileSize = unZipTxtFileSize;
	}

	public void setHeadCompressSize(int headCompressSize) {
		this.headCompressSize = headCompressSize;
	}

	public void setFirstCompressBlockSize(int firstCompressBlockSize) {
		this.firstCompressBlockSize = firstCompressBlockSize;
	}

	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}

	public void setCompressBlockCount(int compressBlockCount) {
		this.compressBlockCount = compressBlockCount;
	}

	public void setMediaCount(int mediaCount) {
		this.mediaCount = mediaCount;
	}

	public void setMediaDataLength(int mediaDataLength) {
		this.mediaDataLength = mediaDataLength;
	}

	public void setTxtCompressSize(int txtCompressSize) {
		this.txtCompressSize = txtCompressSize;
	}

	public List<EbkChapter> getChapterList() {
		return chapterList;
	}

	public void setChapterList(List<EbkChapter> chapterList) {
		this.chapterList = chapterList;
	}


	/**
	 * 读取ebk2文件
	 */
	public static EbkBook loadFile(File f, String ziptxtFile) throws Exception {
		// On any Throwable both streams are closed, a partly written text file is deleted, and the
		// error is rethrown.
		EbkBook ebk = new EbkBook();
		DataInputStream dis = null;
		BufferedOutputStream bos = null;
		try {
			dis = new DataInputStream(new FileInputStream(f));
			ByteDecoder by2int = new ByteDecoderImpl();
			// b4 and b2 are reused for every 4-byte and 2-byte header field, each decoded by
			// by2int.
			byte[] b4 = new byte[4];
			byte[] b2 = new byte[2];
			dis.read(b4);
			int bookId = by2int.toInt(b4);
			ebk.setBookId(bookId);

			dis.read(b2);
			int headDataSize = by2int.toInt(b2);
			ebk.setHeadDataSize(headDataSize);

			dis.read(b2);
			int ebkVersion = by2int.toInt(b2);
			ebk.setEbkVersion(ebkVersion);

			dis.read(b4);
			int ebkSize = by2int.toInt(b4);
			ebk.setEbkSize(ebkSize);

			// The title is bytes 12 to 75: 64 bytes of UTF-16LE, room for 32 code units.
			byte[] bookName = new byte[64];
			dis.read(bookName);
			ebk.setBookName(StringUtil.replaceTrim_R_N(new String(bookName, 0,
					64, getEbk2Charset())));

			dis.read(b4);
			int unZipTxtFileSize = by2int.toInt(b4);
			ebk.setUnZipTxtFileSize(unZipTxtFileSize);

			dis.read(b4);
			int headCompressSize = by2int.toInt(b4);

			ebk.setHeadCompressSize(headCompressSize);

			dis.read(b4);
			int firstCompressBlockSize = by2int.toInt(b4);

			ebk.setFirstCompressBlockSize(firstCompressBlockSize);

			dis.read(b2);
			int chapterCount = by2int.toInt(b2);
			ebk.setChapterCount(chapterCount);

			dis.read(b2);
			int compressBlockCount = by2int.toInt(b2);
			ebk.setCompressBlockCount(compressBlockCount);

			dis.read(b4);
			int mediaCount = by2int.toInt(b4);
			ebk.setMediaCount(mediaCount);

			dis.read(b4);
			int mediaDataLength = by2int.toInt(b4);
			ebk.setMediaDataLength(mediaDataLength);

			dis.read(b4);
			int txtCompressSize = by2int.toInt(b4);
			ebk.setTxtCompressSize(txtCompressSize);
			// Bounds the header sizes below before they size any byte array.
			long fileLength = f.length();
			// 头部信息压缩块
			if (headCompressSize < 0 || headCompressSize > fileLength) {
				throw new IOException("invalid ebk2 head size: " + headCompressSize);
			}
			// The head block starts right after the fixed header, at byte 104.
			byte[] headdzip = new byte[headCompressSize];
			dis.read(headdzip);
			byte[] headData = Decompressor.inflate(headdzip);
			// 章节目录：每项64字节名称 + 4字节偏移 + 4字节长度
			int chapterBlockSize = 64 + 8;
			int itemCount = chapterCount;
			// Each entry takes 72 bytes, so 3 chapters need 216 bytes of headData; the product is
			// computed as long so a huge count cannot overflow int and pass the check.
			if (itemCount < 0 || headData == null || (long) itemCount * chapterBlockSize > headData.length) {
				throw new IOException("invalid ebk2 chapter count: " + chapterCount);
			}
			List<EbkChapter> chapterList = new ArrayList<EbkChapter>();
			for (int i = 0; i < itemCount; i++) {
				// Entry i starts at i*72; for i=2 the name is bytes 144-207, the offset 208-211
				// and the length 212-215.
				int pos = i * chapterBlockSize;

				String chapterName = new String(headData, pos, 64, getEbk2Charset());

				pos += 64;

				// Here offset is the index of the length field, pos+4 after pos moved past the
				// name; offsetBs takes the 4 bytes before it and len below works out to 4.
				int offset = pos + 4;
				byte[] offsetBs = new byte[offset - pos];
				System.arraycopy(headData, pos, offsetBs, 0, offsetBs.length);
				int offetValue = by2int.toInt(offsetBs);

				int len = offset + 4 - offset;
				byte[] lenBs = new byte[len];
				System.arraycopy(headData, offset, lenBs, 0, lenBs.length);
				int lenValue = by2int.toInt(lenBs);

				EbkChapter chapter = new EbkChapter();
				chapter.setChapterName(chapterName);
				chapter.setOffset(offetValue);
				chapter.setLength(lenValue);
				chapterList.add(chapter);
			}
			ebk.setChapterList(chapterList);
			// 主文件
			if (StringUtil.isNotEmpty(ziptxtFile)) {
				File file = new File(ziptxtFile);
				if (!file.exists() || file.length() < 10) {
					// Checked only when blocks exist; a positive firstCompressBlockSize also keeps
					// the modulo below from dividing by zero.
					if (compressBlockCount > 0
							&& (firstCompressBlockSize <= 0 || firstCompressBlockSize > fileLength
									|| txtCompressSize < 0 || txtCompressSize > fileLength)) {
						throw new IOException("invalid ebk2 block size");
					}
					bos = new BufferedOutputStream(new FileOutputStream(file));
					for (int i = 0; i < compressBlockCount; i++) {
						// Full-size blocks are read until one would pass txtCompressSize, which
						// gets the remainder: with blocks of 1000 and a total of 2500, blocks 0
						// and 1 read 1000 bytes and block 2 reads 500.
						int blockSize = (i + 1) * firstCompressBlockSize;
						byte[] data = (blockSize <= txtCompressSize ? new byte[firstCompressBlockSize]
								: new byte[txtCompressSize
										% firstCompressBlockSize]);
						dis.read(data);

						byte[] unzipData = Decompressor.inflate(data);
						bos.write(unzipData);
						bos.flush();
					}
				}
			}
		} catch (Throwable e) {
			if (dis != null)
				dis.close();
			if (bos != null) {
				bos.close();
				// Reached only after bos was opened, so ziptxtFile is non-empty here.
				new File(ziptxtFile).delete();
			}
			throw e;
		}
		dis.close();
		if (bos != null)
			bos.close();

		return ebk;
	}

	/**
	 * Returns null for a null or missing file; otherwise the title, or the plain file name if
	 * reading fails before the title is set.
	 */
	public static String loadFileName(File f) {
		DataInputStream dis = null;
		String bName = null;
		if (f == null || !f.exists())
			return null;
		bName = f.getName();
		try {
			dis = new DataInputStream(new FileInputStream(f));

			// Skips the 12 bytes of bookId, headDataSize, ebkVersion and ebkSize.
			dis.skip(4 + 2 + 2 + 4);

			byte[] bookName = new byte[64];
			dis.read(bookName);
			bName = new String(bookName, 0, 64, getEbk2Charset());
			bName = StringUtil.replaceTrim_R_N(bName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return bName;
	}

	public static Charset getEbk2Charset() {
		return Charset.forName("UTF-16LE");
	}

	/**
	 * One chapter table entry; unlike the book name, chapterName is not passed through
	 * replaceTrim_R_N.
	 */
	public static class EbkChapter {

		private String chapterName;

		private int offset;

		private int length;

		public String getChapterName() {
			return chapterName;
		}

		public void setChapterName(String chapterName) {
			this.chapterName = chapterName;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

	}
}
