/*
 * Reads a UMD file from disk into a UmdBook through a loop that dispatches on a one-byte flag:
 * flag 35 introduces a header record keyed by a two-byte id, and flag 36 a deflate-compressed
 * block of text. Header records set metadata and the cover on the book and collect chapter offsets
 * and titles in locals, while compressed blocks are inflated and appended to one text buffer.
 * Reading stops at end of stream, at record 12, or at an unknown flag or id. The text is then
 * saved on the book and sliced into Chapter objects that share one TextBody. Titles are paired
 * with offsets by index, so the offset record must come before the title record.
 */
package app.umd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 * Keeps no state of its own; each parse call builds its own reader and book, so one instance can
 * parse several files in turn.
 */
public class UmdParser {

    public UmdParser() {
        super();
    }

    /**
     * Returns the populated book, or throws Exception when the signature, the file type, a paired
     * length check or checkLength fails; a file that ends early still yields a book with the text
     * read so far.
     */
    public UmdBook parse(File umdFile) throws Exception {
        UmdBook book = new UmdBook();
        // Chapter titles in file order, filled only by the 0x84 record.
        List<String> chapters = new ArrayList<String>();
        UmdReader ur = null;
        // Char offsets from the 0x83 record; stays null when the file has none, which leaves only
        // the preamble chapter.
        int[] chapterOffsets = null;
        // Number of entries in chapterOffsets; the 0x84 record reads exactly this many titles.
        int offsetCount = 0;
        StringBuffer text = new StringBuffer();
        // File size in bytes, the upper bound checkLength places on any length read from the file
        // before an array is allocated with it.
        long umdLength = umdFile.length();


        try {

            ur = new UmdReader(new FileInputStream(umdFile));

            // The first four bytes, read little-endian, must equal the signature constant;
            // anything else is rejected before a flag is read.
            int fileId = ur.readInt();
            if (fileId != 0xde9a9b89) {
                ur.close();
                throw new Exception("It's not a umd file!");
            }

            book.setFileId(fileId);

            byte flag = ur.readByte();

            boolean hasNext = true;

            // Each pass handles the record that flag introduces and reads the next flag at the
            // bottom; the loop ends when hasNext clears or a read hits end of stream.
            while (hasNext) {

                switch (flag) {
                    case 35:
                        // A little-endian two-byte record id selects how the rest of the record is
                        // laid out.
                        int id = ur.readUnsignedShort();
                        switch (id) {
                            case 1:// 文本型
                                ur.skipBytes(2);
                                // Only file type 1 is accepted; any other value aborts parsing.
                                int fileType = ur.readUnsignedByte();
                                if (fileType != 0x1) {
                                    ur.close();
                                    throw new Exception("It's not a text umd file!");
                                }
                                ur.skipBytes(2);
                                break;
                            case 2:// title
                                StringBuffer title = new StringBuffer();
                                ur.skipBytes(1);
                                // The length byte L counts the five bytes this record has already
                                // consumed (flag, two id bytes, the skipped byte, the length byte)
                                // plus the text, so (L - 5) / 2 chars follow; L = 13 gives 4
                                // chars, and any L below 7 gives none. Ids 3 to 9 repeat this
                                // layout.
                                int fileNameLength = ur.readUnsignedByte();
                                for (int i = 0; i < (fileNameLength - 5) / 2; i++) {
                                    title.append(ur.readChar());
                                }
                                book.setTitle(title.toString());
                                break;
                            case 3:// Author
                                StringBuffer author = new StringBuffer();
                                ur.skipBytes(1);
                                int authorLength = ur.readUnsignedByte();
                                for (int i = 0; i < (authorLength - 5) / 2; i++) {
                                    author.append(ur.readChar());
                                }
                                book.setAuthor(author.toString());
                                break;

                            case 4:// Year
                                StringBuffer year = new StringBuffer();
                                ur.skipBytes(1);
                                int yearLength = ur.readUnsignedByte();
                                for (int i = 0; i < (yearLength - 5) / 2; i++) {
                                    year.append(ur.readChar());
                                }
                                book.setYear(year.toString());
                                break;
                            case 5:// Publisher
                                StringBuffer publisher = new StringBuffer();
                                ur.skipBytes(1);
                                int publisherLength = ur.readUnsignedByte();
                                for (int i = 0; i < (publisherLength - 5) / 2; i++) {
                                    publisher.append(ur.readChar());
                                }
                                book.setPublisher(publisher.toString());
                                break;
                            case 6:// Category
                                StringBuffer category = new StringBuffer();
                                ur.skipBytes(1);
                                int categoryLength = ur.readUnsignedByte();
                                for (int i = 0; i < (categoryLength - 5) / 2; i++) {
                                    category.append(ur.readChar());
                                }
                                book.setCategory(category.toString());
                                break;
                            case 7:// Description
                                StringBuffer description = new StringBuffer();
                                ur.skipBytes(1);
                                int descriptionLength = ur.readUnsignedByte();
                                for (int i = 0; i < (descriptionLength - 5) / 2; i++) {
                                    description.append(ur.readChar());
                                }
                                book.setDescription(description.toString());
                                break;
                            case 8:// Language
                                StringBuffer language = new StringBuffer();
                                ur.skipBytes(1);
                                int languageLength = ur.readUnsignedByte();
                                for (int i = 0; i < (languageLength - 5) / 2; i++) {
                                    language.append(ur.readChar());
                                }
                                book.setLanguage(language.toString());
                                break;
                            case 9:// illustrator
                                StringBuffer illustrator = new StringBuffer();
                                ur.skipBytes(1);
                                int illustratorLength = ur.readUnsignedByte();
                                for (int i = 0; i < (illustratorLength - 5) / 2; i++) {
                                    illustrator.append(ur.readChar());
                                }
                                book.setIllustrator(illustrator.toString());
                                break;
                            case 10:// chapter count
                                ur.skipBytes(2);
                                int chapterCount = ur.readInt();
                                book.setChapterCount(chapterCount);
                                break;
                            case 11:// BLOCKSIZE
                                ur.skipBytes(2);
                                // The stored value is halved before being kept as the block size.
                                int blockSize = ur.readInt() / 2;
                                book.setBlockSize(blockSize);
                                break;
                            case 12:
                                ur.skipBytes(2);
                                int wordCount = ur.readInt();
                                book.setWordCount(wordCount);
                                hasNext = false;
                                // last header record: stop without reading another flag
                                continue;
                            case 0x87:
                                ur.skipBytes(4);
                                int fileLength = ur.readInt();
                                ur.skipBytes(1);
                                int length = ur.readInt();
                                // The two length fields must agree, or the file is treated as
                                // non-UMD; the same paired check recurs for 0x82, 0x81, 0x83 and
                                // 0x84.
                                if (fileLength != length) {
                                    ur.close();
                                    throw new Exception("It's not a umd file!");
                                }
                                // The next int minus nine is the count of payload bytes skipped;
                                // skipBytes skips nothing when that result is zero or negative.
                                ur.skipBytes(ur.readInt() - 9);
                                break;
                            case 0x82: // 封面
                                ur.skipBytes(3);
                                int coverLength = ur.readInt();
                                ur.skipBytes(1);
                                int coverSize = ur.readInt();
                                if (coverLength != coverSize) {
                                    ur.close();
                                    throw new Exception("It's not a umd file!");
                                }
                                // The cover size is bounded by the file length before allocation,
                                // so a corrupt size raises an exception instead of creating a huge
                                // or negative array.
                                byte[] coverImage = new byte[checkLength(ur.readInt() - 9, umdLength)];
                                ur.readBytes(coverImage);
                                book.setCoverImage(coverImage);
                                break;
                            case 0x81:
                                ur.skipBytes(2);
                                int o_titleLength = ur.readInt();
                                ur.skipBytes(1);
                                int b_titleLength = ur.readInt();
                                if (o_titleLength != b_titleLength) {
                                    ur.close();
                                    throw new Exception("It's not a umd file!");
                                }
                                // Skips the payload rounded down to a multiple of four bytes: a
                                // stored 23 gives (14 / 4) * 4 = 12 bytes skipped.
                                ur.skipBytes(((ur.readInt() - 9) / 4) * 4);
                                break;
                            case 0x83: // 章节偏移
                                ur.skipBytes(2);
                                int l_offset = ur.readInt();
                                ur.skipBytes(1);
                                int t_offset = ur.readInt();
                                if (l_offset != t_offset) {
                                    ur.close();
                                    throw new Exception("It's not a umd file!");
                                }
                                // The payload holds one four-byte int per chapter, so a checked
                                // payload of 12 bytes yields 3 offsets.
                                int offsetsLength = checkLength(ur.readInt() - 9, umdLength);
                                offsetCount = offsetsLength / 4;
                                chapterOffsets = new int[offsetCount];
                                for (int i = 0; i < offsetCount; i++) {
                                    // Each stored offset is halved to match content.length(),
                                    // which counts two-byte chars; a stored 200 becomes offset
                                    // 100.
                                    chapterOffsets[i] = ur.readInt() / 2;
                                }
                                break;
                            case 0x84: // 章节标题
                                ur.skipBytes(2);
                                int h_titleLength = ur.readInt();
                                ur.skipBytes(1);
                                int title_length = ur.readInt();
                                if (h_titleLength != title_length) {
                                    ur.close();
                                    throw new Exception("It's not a umd file!");
                                }
                                ur.readInt(); // length of title string pack
                                // One title is read per offset, which relies on an earlier 0x83
                                // record. While offsetCount is still zero no titles are read, and
                                // the title bytes are then taken as the next flag and records.
                                for (int i = 0; i < offsetCount; i++) {
                                    // Each title is prefixed by its byte length, halved to a char
                                    // count: a length byte of 10 gives 5 chars.
                                    int chapterTitleLength = ur.readUnsignedByte() / 2;
                                    StringBuffer chapterTitle = new StringBuffer();
                                    for (int j = 0; j < chapterTitleLength; j++) {
                                        chapterTitle.append(ur.readChar());
                                    }
                                    chapters.add(chapterTitle.toString());
                                }
                                break;
                            case 0xf1:
                                ur.skipBytes(2);
                                // Record 0xf1 has a fixed 16-byte payload after two bytes, all of
                                // it skipped.
                                ur.skipBytes(4 * 4);
                                break;
                            default:
                                // An unknown id ends parsing, but the text and chapters gathered
                                // so far are still used.
                                hasNext = false;
                                break;

                        }

                        // Ends the flag 35 case; without this break, control would fall into the
                        // text-block handling below.
                        break;
                    case 36:
                        // The first int of a text block is discarded; the second, minus nine, is
                        // the compressed size, checked against the file length.
                        ur.readInt();
                        int total = checkLength(ur.readInt() - 9, umdLength);
                        byte[] pageData = new byte[total];
                        ur.readBytes(pageData);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        Inflater inflater = new Inflater();
                        // Inflating through an output stream collects the whole decompressed page
                        // in baos, and closing zout writes out the last bytes.
                        InflaterOutputStream zout = new InflaterOutputStream(baos, inflater);
                        try {
                            zout.write(pageData);
                            zout.close();
                        } finally {
                            // end() releases the Inflater's native resources in every case,
                            // including when write throws.
                            inflater.end();
                        }
                        UmdReader pageReader = new UmdReader(new ByteArrayInputStream(baos.toByteArray()));
                        // Decompressed bytes are read as little-endian two-byte chars until the
                        // page runs out and appended in block order; an odd trailing byte is
                        // dropped.
                        text.append(pageReader.readString());
                        pageReader.close();
                        break;
                    default:
                        // Any flag other than 35 or 36 ends the loop.
                        hasNext = false;
                        break;
                }

                // At end of file this throws EOFException, which leaves the loop through the catch
                // below.
                flag = ur.readByte();
            }

            book.setText(text.toString());

            ur.close();
        } catch (EOFException eofe) {
            // end of file reached: keep what has been read so far
        } catch (Exception exception) {
            // Other failures propagate after the finally block has saved the text and closed the
            // reader.
            throw exception;
        } finally {
            // Runs on every exit path, so text gathered before an EOF or an early stop is kept on
            // the book.
            book.setText(text.toString());

            if (ur != null) {
                ur.close();
            }
        }

        // From here on, content is the full text, and every offset and length below is a char
        // position in it.
        String content = book.getText();
        TextBody textbody = new TextBody();
        textbody.startOffset = 0;
        textbody.minOffset = 0;
        textbody.endOffset = content.length();
        textbody.maxOffset = content.length();

        List<Chapter> chapt = new ArrayList<Chapter>();
        // Skipped when no 0x83 record was found. Missing titles become empty strings, each chapter
        // runs to the next offset, and the last runs to the end of the text: offsets 0, 100, 250
        // over 400 chars give lengths 100, 150, 150.
        for (int i = 0; chapterOffsets != null && i < chapterOffsets.length; i++) {
            Chapter chapter = new Chapter();
            chapter.body = textbody;
            chapter.title = i < chapters.size() ? chapters.get(i) : "";
            chapter.label = chapter.title;
            chapter.offset = chapterOffsets[i];
            if (i == chapterOffsets.length - 1) {
                chapter.length = content.length() - chapterOffsets[i];
            } else {
                chapter.length = chapterOffsets[i + 1] - chapterOffsets[i];
            }
            chapt.add(chapter);
        }

        // A preamble chapter is inserted when there are no chapters or the first starts past zero:
        // offsets 30 and 80 get a preamble of length 30, and with no offsets it spans the whole
        // text.
        if (chapt.size() == 0 || chapt.get(0).offset > 0) {
            Chapter chapter = new Chapter();
            chapter.preamble = true;
            chapter.title = "";
            chapter.label = "";
            chapter.offset = 0;
            chapter.length = chapt.size() == 0 ? content.length() : chapt.get(0).offset;
            chapt.add(0, chapter);
        }
        // All chapters, the preamble first, go into the single TextBody that the book holds.
        textbody.chapters.addAll(chapt);


        book.setTextInfo(textbody);
        return book;
    }

    /**
     * Accepts a length only in 0..limit: a stored size of 5 gives 5 - 9 = -4 and is rejected, as
     * is any size above the file's byte count.
     */
    private static int checkLength(int length, long limit) throws Exception {
        if (length < 0 || length > limit) {
            throw new Exception("It's not a umd file!");
        }
        return length;
    }
}
