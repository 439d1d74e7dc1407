/*
 * Base for PDB-based readers. It opens the file read-only, reads the header and the meta info, and
 * leaves the pointer at record 0 for subclasses that read records by index through
 * getRecordOffset.
 */
package app.mobi;

import app.book.ImportListener;

import java.io.File;
import java.io.RandomAccessFile;

public abstract class PdbReader {
	protected final String className = getClass().getSimpleName();

	protected RandomAccessFile file;
	private PdbHeader header;
	PdbMetaInfo metaInfo;
	
	/**
	 * If the file cannot be opened, the exception is printed and file, header and metaInfo stay
	 * null. open() then returns false.
	 */
	public PdbReader(File file) {
		try {
			this.file = new RandomAccessFile(file, "r");
			this.header = new PdbHeader();
			this.metaInfo = new PdbMetaInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean open() throws Exception {
		if (this.file != null && this.header.readHeader2(this.file)) {
			this.metaInfo = PdbMetaInfo.readMetaInfo(this.file, this.header.getOffsets().get(0).intValue());
			// readMetaInfo leaves the pointer elsewhere, so this seek back to the start of record
			// 0 is what subclasses' record-0 parsing relies on.
			this.file.seek(this.header.getOffsets().get(0).intValue());
			return true;
		}
		return false;
	}

	public PdbMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public abstract void readRecords(ImportListener listener) throws Exception;

	protected int getRecordOffset(int index) {
		if (index > header.getOffsets().size()) {
			throw new ArrayIndexOutOfBoundsException("unknow index " + index);
		}

		return this.header.getOffsets().get(index).intValue();
	}

	public PdbHeader getHeader() {
		return this.header;
	}
}
