/*
 * Helpers for reading PDB/MOBI header values: big-endian integers from a RandomAccessFile, and
 * mappings from code page and language numbers to the names used for text decoding and metadata.
 */
package app.mobi;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PDB/MOBI 文件里的数值和代码：大端整数，文本编码（code page），语言（Windows 语言号）。
 */
public class PdbCodes {

	/**
	 * Indexed by the language number, so position 0 is the empty string and position 4 is Chinese;
	 * the 40 entries must keep this order.
	 */
	private static final String[] LANGUAGES = {
			"", "ar", "bg", "ca", "zh", "cs", "da", "de", "el", "en", "es", "fi", "fr", "he",
			"hu", "is", "it", "ja", "ko", "nl", "no", "pl", "pt", "rm", "ro", "ru", "hr", "sk",
			"sq", "sv", "th", "tr", "ur", "id", "uk", "be", "sl", "et", "lv", "lt" };

	/**
	 * 4字节大端整数
	 */
	public static int readInt(RandomAccessFile file) throws IOException {
		// Throws EOFException when fewer than four bytes remain.
		return file.readInt();
	}

	/**
	 * 2字节大端无符号整数
	 */
	public static int readShort(RandomAccessFile file) throws IOException {
		return file.readUnsignedShort();
	}

	/**
	 * 65001为UTF-8，1252为西欧编码，936为GBK，其他按UTF-8处理
	 */
	public static String getCharsetName(int codePage) {
		switch (codePage) {
		case 1252:
			return "windows-1252";
		case 936:
			return "GBK";
		default:
			return "UTF-8";
		}
	}

	/**
	 * language1为语言号，language2为方言号（语言字段的第二个字节）。中文0x0804、0x1004为zh-CN，其他为zh-TW；未知的语言为空串。
	 */
	public static String getLanguage(int language1, int language2) {
		// Out-of-range numbers, negative or 40 and up, give the empty string rather than an
		// exception.
		if (language1 < 0 || language1 >= LANGUAGES.length) {
			return "";
		}
		String language = LANGUAGES[language1];
		// For example getLanguage(4, 0x08) returns zh-CN, while getLanguage(9, 0x08) ignores the
		// dialect and returns en.
		if (language1 == 4) {
			return language2 == 0x08 || language2 == 0x10 ? "zh-CN" : "zh-TW";
		}
		return language;
	}
}
