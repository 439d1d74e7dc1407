/*
 * Imports a MOBI file as a book by turning its records into a plain text file. parseMobi opens the
 * file with a reader and reads its metadata. It then derives txtPath from the title under the temp
 * directory and passes itself to readRecords as the listener. writeText lazily opens txtPath and
 * appends each chunk, and onFinish closes it. txtPath must be set before readRecords runs, because
 * writeText opens the file from it. The finished text file becomes a Book, which is filled with
 * the metadata and saved only when a DAO was injected.
 */
package app.book;

import android.content.Context;

import app.mobi.MobiReader;
import app.mobi.PdbMetaInfo;
import app.mobi.PdbReader;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.task.BookImportHelper;
import com.pelverix.util.PathUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * 导入mobi格式文件, *.mobi
 */

public class MobiImportTask extends BaseRoboAsyncTask implements ImportListener {

    @Inject
    BookDao bookDao;

    private String mobiPath = null;

    private String txtPath=null;

    @Override
    public Object run() throws Exception {
        return parseMobi();
    }

    public MobiImportTask(Context context, String mobiPath) {
        super(context);
        this.mobiPath = mobiPath;
    }

    public Book parseMobi() throws Exception{

        File mobiFile = new File(this.mobiPath);

        PdbReader mobiReader = new  MobiReader(mobiFile);

        mobiReader.open();

        PdbMetaInfo metaInfo = mobiReader.getMetaInfo();

        if(metaInfo==null){
            throw new Exception("mobi pdb metainfo is null");
        }

        String tmpDir = PathUtil.tempPath;
        String candidatePath = tmpDir + metaInfo.getTitle() + ".txt";
        String basePath = new File(tmpDir).getCanonicalPath();
        // The trailing separator keeps a sibling directory that shares the prefix, such as "temp2"
        // next to "temp", from passing the startsWith check.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." in the title, so a title like "../x" resolves outside the
        // temp directory and is rejected before anything is written.
        if (!new File(candidatePath).getCanonicalPath().startsWith(basePath)) {
            throw new Exception("mobi title is not a valid file name");
        }

        txtPath = candidatePath;

        // Text written through writeText lands in txtPath, which createBookFromFile reads next.
        mobiReader.readRecords(MobiImportTask.this);

        Book book= BookImportHelper.createBookFromFile(new File(txtPath));

        book.setBookTitle(metaInfo.getTitle());
        book.setBookAuthor(metaInfo.getAuthor());
        book.setTmpImportFilePath(txtPath);
        book.setEbookCoverURL(mobiFile.getAbsolutePath());
        book.setGroupId(0);

        book.setDownloadTime(System.currentTimeMillis());
        book.setDownloadStatus(1);

        if(bookDao!=null) {
            bookDao.saveBook(book);
        }

        return book;
    }

    BufferedWriter writer = null;

    @Override
    public void writeText(String text) throws Exception {
        if(writer==null){
            // the temp directory is made by its users (PathUtil.mkAllDirs leaves it out)
            new File(txtPath).getParentFile().mkdirs();
            writer = new BufferedWriter(new FileWriter(txtPath));
        }
        // Each markup tag becomes a newline; for example "<p>Hi</p>" becomes "\nHi\n".
        String newText = text.replaceAll("<[^>]*>", "\n");
        writer.write(newText);
        writer.flush();
        Logger.e(tag,newText);
    }

    @Override
    public void onFinish() {
        Logger.e(tag,"解析完成");
        // The writer stays null when writeText was never called, so no text file was opened.
        if(writer!=null){
            try {
                writer.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean isOpened() {
        return false;
    }


}
