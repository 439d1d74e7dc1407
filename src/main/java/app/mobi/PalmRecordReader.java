/*
 * Adds a sequential record loop on top of the PDB reader. open() reads the header and then record
 * 0 through the subclass. readRecords() then hands each text record to a listener until a record
 * comes back empty or the last index is passed.
 */
package app.mobi;

import app.book.ImportListener;

import commonutil.StringUtil;

import java.io.File;

public abstract class PalmRecordReader extends PdbReader {

    protected int maxRecordSize = 0;
    protected int recordIndex = 0;
    protected int maxRecordIndex = 0;

    public PalmRecordReader(File file) {
        super(file);
    }

    @Override
    public boolean open() throws Exception {
        if (!super.open()) {
            return false;
        }
        if (!readZeroRecord()) {
            return false;
        }
        // readRecords pre-increments this index, so its first read is record 1.
        recordIndex = 0;
        return true;
    }

    @Override
    public void readRecords(ImportListener listener) throws Exception {
        // Every exit that does not throw calls onFinish on a non-null listener exactly once,
        // either past the last index or on empty content.
        do {

            // Record 0 is the header, so text records run from 1 to maxRecordIndex. Past the last
            // one the listener gets onFinish() too.
            if ((recordIndex + 1) > maxRecordIndex) {
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            recordIndex++;
            String content = readRecord();
            if (listener != null) {
                if (StringUtil.isEmpty(content)) {
                    listener.onFinish();
                } else {
                    listener.writeText(content);
                }
            }
            if (StringUtil.isEmpty(content)) {
                break;
            }
        } while (true);
    }

    abstract boolean readZeroRecord() throws Exception;

    abstract String readRecord() throws Exception;

}
