/*
 * Parses the fixed Palm database header, keeping the name, flags, type id and the table of record
 * start offsets. The record readers rely on these offsets to find and size each record.
 */
package app.mobi;

import com.core.sdk.core.Logger;

import java.io.RandomAccessFile;
import java.util.Vector;

public class PdbHeader {

	String docName;
	int flags;
	String id;
	Vector<Integer> offsets;

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Vector<Integer> getOffsets() {
		return offsets;
	}

	public void setOffsets(Vector<Integer> offsets) {
		this.offsets = offsets;
	}

	/**
	 * Expects the pointer at the start of the file. The layout is a 32-byte name, 2-byte flags, 26
	 * skipped bytes, an 8-byte id, 8 skipped bytes and a 2-byte count. After that comes an 8-byte
	 * entry per record, whose first 4 bytes are the offset.
	 */
	public boolean readHeader2(RandomAccessFile stream) throws Exception {
		Logger.e("PdbHeader",
				"======================================readHeader()=======================");

		byte[] bytes = new byte[32];
		int length = stream.read(bytes, 0, bytes.length);
		// The name and the id are decoded with the platform default charset.
		this.setDocName(new String(bytes, 0, length));

		Logger.e("PdbHeader", "docName=" + this.getDocName());

		this.setFlags(stream.readShort());
		Logger.e("PdbHeader", "flags=" + this.getFlags());

		stream.skipBytes(26);
		bytes = new byte[8];
		length = stream.read(bytes, 0, bytes.length);
		this.setId(new String(bytes, 0, length));

		Logger.e("PdbHeader", "id=" + this.getId());

		stream.skipBytes(8);

		Integer offsetsCount = Integer.valueOf(stream.readUnsignedShort());
		Vector<Integer> offsets = new Vector<Integer>();
		for (int i = 0; i < offsetsCount.intValue(); ++i) {
			Integer offset = Integer.valueOf(stream.readInt());
			if (i == 165) {
				System.err.println("|");
			}
			System.err.print("|" + offset);
			offsets.add(offset);
			stream.skipBytes(4);
		}
		this.setOffsets(offsets);
		Logger.e("PdbHeader", "offets.size()=" + offsets.size());
		// True only when the pointer ends exactly after the offset table. For example, 3 records
		// must end at 78 + 3 × 8 = 102.
		return stream.getFilePointer() == 78 + offsetsCount.intValue() * 8;
	}
	
	@Override
	public String toString() {
		return String.format("docName=%s,flags=%d,id=%s,offets.size()=%d", getDocName(),getFlags(),getId(),getOffsets().size());
	}
}
