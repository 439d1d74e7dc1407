/*
 * Reads the text of a MOBI book one record at a time from a Palm database file. readZeroRecord
 * runs during open(), with the file pointer at the start of record 0. It reads the compression
 * version, the text length, the text record count and the maximum record size, and rejects unknown
 * versions and encrypted content. The base loop then calls readRecord for each index in turn.
 * readRecord sizes a record from the gap to the next offset and returns its text, either decoded
 * or read as UTF-8.
 */
package app.mobi;

import android.support.v4.view.ScrollView;

import com.core.sdk.core.Logger;

import java.io.File;

public class MobiReader extends PalmRecordReader {
    /**
     * Set by readZeroRecord to 1, 2 or 17480. Any other value makes open() throw.
     */
    private int compressionVersion;
    protected int textLength;
    private int textRecordNumber;
    private int imageStartIndex;

    public MobiReader(File file) {
        super(file);
    }

    @Override
    String readRecord() throws Exception {
        Logger.e("MobiStream",
                "======================================processRecord()=======================,myRecordIndex="
                        + recordIndex);
        // An index above the declared text record count yields null, and the base loop treats null
        // as the end of the text.
        if (recordIndex > this.textRecordNumber) {
            return null;
        }
        int offset = getRecordOffset(recordIndex);
        file.seek(offset);
        // A record's length is the distance to the next record's offset, or to the end of the
        // file for the last section.
        int length = (recordIndex + 1 < getHeader().getOffsets().size()
                ? getRecordOffset(recordIndex + 1) : (int) file.length()) - offset;
        String record = null;
        // Version 2 is decoded and version 1 is plain text. Any other version returns null, which
        // ends reading after the first record.
        if (compressionVersion == 1 || compressionVersion == 2) {
            if (length < 0) {
                throw new Exception("invalid record length " + length);
            }
            // Caps the length at the bytes left in the file, so the buffer cannot run past the
            // end. For example, offset 9000 in a 9500-byte file allows at most 500 bytes.
            length = (int) Math.min(length, Math.max(file.length() - offset, 0));
            byte[] data = new byte[length];
            int count = file.read(data, 0, length);
            record = compressionVersion == 2 ? ScrollView.decode(data, count)
                    : new String(data, 0, Math.max(count, 0), "UTF-8");
        }

        return record;
    }

    @Override
    boolean readZeroRecord() throws Exception {
        Logger.e("MobiStream",
                "======================================processZeroRecord()=======================");
        // The pointer sits at record 0 here because PdbReader.open seeks back there after reading
        // the meta info. The reads below depend on that position.
        compressionVersion = file.readUnsignedShort();
        Logger.e("MobiStream", "myCompressionVersion=[" + this.compressionVersion + "]");
        if ((compressionVersion != 1) && (compressionVersion != 2) && (compressionVersion != 17480)) {
            throw new Exception("unknown myCompressionVersion " + compressionVersion);
        }

        file.skipBytes(2);
        textLength = PdbCodes.readInt(file);
        Logger.e("MobiStream", "myTextLength=[" + this.textLength + "]");
        textRecordNumber = file.readUnsignedShort();
        Logger.e("MobiStream", "myTextRecordNumber=[" + this.textRecordNumber + "]");

        int sectionIndex = getHeader().getOffsets().size();
        // Capped at the last section index. For example, 120 text records in a file with 80
        // sections gives 79.
        maxRecordIndex = Math.min(textRecordNumber, sectionIndex - 1);
        Logger.e("MobiStream", "myMaxRecordIndex=[" + this.maxRecordIndex + "],endSectionIndex=" + sectionIndex);
        maxRecordSize = file.readUnsignedShort();
        Logger.e("MobiStream", "myMaxRecordSize=[" + this.maxRecordSize + "]");

        if (compressionVersion == 17480) {
            maxRecordSize *= 2;
        }
        if (maxRecordSize == 0) {
            throw new Exception("myMaxRecordSize == 0");
        }
        // Only a BOOKMOBI header id makes these two bytes an encryption field, which is rejected
        // when positive. For any other id the two bytes are skipped.
        if (getHeader().getId().equalsIgnoreCase("BOOKMOBI")) {
            int encryptionType = PdbCodes.readShort(file);
            if (encryptionType > 0) {
                throw new Exception("content is encrypted");
            }
        } else {
            file.skipBytes(2);
        }

        file.skipBytes(94);
        imageStartIndex = PdbCodes.readInt(file);
        Logger.e("MobiStream", "myImageStartIndex=[" + this.imageStartIndex + "]");
        return true;
    }

}
