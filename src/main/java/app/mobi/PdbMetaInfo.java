/*
 * Reads book metadata from the MOBI header inside record 0 of a Palm database. readMetaInfo checks
 * the MOBI identifier and takes the code page, the language bytes and the full-name location. When
 * flag 0x40 is set it also walks the EXTH block, collecting the author from type 100 and subjects
 * from type 105. The title is read last, from the full-name offset. Every variable-length read
 * goes through boundedLength, so a length larger than the bytes remaining in the file is cut
 * short.
 */
package app.mobi;

import com.core.sdk.core.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class PdbMetaInfo {
	private String title, author;
	private String encoding;
	private List<String> subjects;
	private String language;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Null and blank subjects are dropped. The list is created on the first accepted subject, so
	 * it stays null until then.
	 */
	public void addSubject(String subject) {
		if (subject == null || subject.trim().length() == 0) {
			return;
		}
		if (subjects == null)
			subjects = new ArrayList<String>();
		subjects.add(subject);
	}

	public static PdbMetaInfo readMetaInfo(RandomAccessFile stream,
			int sectionOffset) throws Exception {
		Logger.e("PdbMetaInfo",
				"======================================readMetainfo()=======================");
		PdbMetaInfo metaInfo = new PdbMetaInfo();

		//  IDENTIFIER (16 + record offset) 
		int pos = sectionOffset + 16;
		// pos is kept so it can serve as the base of the EXTH block further down.
		stream.seek(pos);

		byte[] bytes = new byte[4] ;
		int length = stream.read(bytes);
		String str = new String(bytes, 0, length);

		Logger.e("PdbMetaInfo", "identifier=[" + str + "]");

		if (!"MOBI".equalsIgnoreCase(str)) {
			throw new Exception("this file is not mobi format");
		}

		int headerLength = stream.readInt();
		Logger.e("PdbMetaInfo", "headerLength=[" + headerLength + "]");

		//  MOBITYPE  
		int mobiType = stream.readInt();
		Logger.e("PdbMetaInfo", "mobiType=[" + mobiType + "]");

		int codePage = stream.readInt();
		// This charset decodes both the EXTH strings and the title below.
		String charsetName = PdbCodes.getCharsetName(codePage);
		metaInfo.setEncoding(charsetName);
		Logger.e("PdbMetaInfo", "charsetName=[" + charsetName + "]");

		stream.skipBytes(52);
		//  FULL NAME OFFSET SECTOR PART  
		int fullNameOffset = stream.readInt();
		int fullNameLength = stream.readInt();

		Logger.e("PdbMetaInfo", "fullNameOffset=[" + fullNameOffset
				+ "],fullNameLength=" + fullNameLength);

		int language1 = stream.readInt();
		// Splits the int into its low byte and the byte above it. For example, 0x0809 gives
		// language1 0x09 and language2 0x08.
		int language2 = language1 >> 8 & 0xff;
		language1 &= 0xff;

		String language = PdbCodes.getLanguage(language1, language2);
		metaInfo.setLanguage(language);
		Logger.e("PdbMetaInfo", "language=[" + language + "]");

		// OTHER UNKNOW 
		stream.skipBytes(32);
		int flag = stream.readInt();

		// flag 0x40 marks an EXTH block after the MOBI header
		if ((flag & 0x40) > 0) {

			// headerLength is counted from the MOBI identifier, so this position is the first byte
			// after the MOBI header.
			stream.seek(pos + headerLength);

			//  EXTRA IDENTIFIER 4 
			length = stream.read(bytes, 0, bytes.length);
			if ("EXTH".equals(new String(bytes, 0, length))) {
				// Skips the EXTH block's own length field and goes on to the record count.
				stream.skipBytes(4);
				int recordCount = stream.readInt();
				for (int i = 0; i < recordCount; i++) {
					int recordType = stream.readInt();

					int recordSize = stream.readInt();

					// A record's size includes its own 8 bytes of type and size, so a size of 8 or
					// less means no payload and nothing is read. A size of 20 gives 12 data bytes.
					if (recordSize <= 8) {
						continue;
					}

					recordSize = boundedLength(stream, recordSize - 8);
					byte[] recordData = new byte[recordSize];

					int length2 = stream.read(recordData, 0, recordSize);
					// Decoded with the code page read above.
					String recordStr = new String(recordData, 0, length2, charsetName);
					if (recordType == 100) {
						String authorName;
						int index = recordStr.indexOf(',');
						if (index != -1) {
							String s = recordStr.substring(0, index).trim();
							// "Last, First" becomes "First Last"
							authorName = recordStr.substring(index + 1).trim()
									+ " " + s;
						} else {
							authorName = recordStr.trim();
						}
						Logger.e("PdbMetaInfo", "author=[" + authorName + "]");
						// Each type 100 record overwrites the author, so the last one wins.
						metaInfo.setAuthor(authorName);
					} else if (recordType == 105) {
						 // tags
						 String subject = recordStr;
						 metaInfo.addSubject(subject);
						 Logger.e("PdbMetaInfo", "subject=[" + subject + "]");
					}
				}
			}
		}

		// The title is read whether or not an EXTH block was present, at an offset relative to the
		// start of record 0.
		pos = sectionOffset + fullNameOffset;
		stream.seek(pos);
		bytes = new byte[boundedLength(stream, fullNameLength)];
		length = stream.read(bytes, 0, bytes.length);
		String title = new String(bytes, 0, length, charsetName);
		Logger.e("PdbMetaInfo", "title=[" + title + "]");
		metaInfo.setTitle(title);

		return metaInfo;
	}

	/**
	 * Negative lengths throw. Any other length is capped at the bytes left after the pointer, so
	 * 200 requested with 50 remaining gives 50.
	 */
	private static int boundedLength(RandomAccessFile stream, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid length " + length);
		}
		long remaining = Math.max(stream.length() - stream.getFilePointer(), 0);
		return (int) Math.min(length, remaining);
	}

}
