/*
 * Singleton that loads the native "ylpdf" library when the class loads, opens PDF files through a
 * cache keyed by file name, and renders a file's first page to an RGB_565 bitmap. loadThumbnail
 * calls openPdf, which checks the cache before opening, then sizes the output with calcScale and
 * hands it to renderBitmap. Opening and rendering are synchronized on the one instance, so calls
 * to them never run at once. It also counts and lists the PDF files in a book's directory.
 */
package com.pelverix.core;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.pelverix.model.BookItem;
import com.pelverix.util.PathUtil;
import com.solnevik.natize.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PdfRenderCache {

	static {
		System.loadLibrary("ylpdf");
	}

	/**
	 * Each entry is its own one-key WeakHashMap, and lookups scan the queue in order. Keys are
	 * held weakly, so an entry may vanish once its key string is no longer referenced elsewhere;
	 * openPdf then opens the file again.
	 */
	private ConcurrentLinkedQueue<WeakHashMap<String, PDF>> cache = new ConcurrentLinkedQueue<WeakHashMap<String, PDF>>();

	/**
	 * Returns true whether or not anything was added. Adding a key again appends a second entry
	 * rather than replacing the first.
	 */
	public boolean addToCache(String key, PDF pdf) {
		if (pdf != null) {
			WeakHashMap<String, PDF> entry = new WeakHashMap<String, PDF>();
			entry.put(key, pdf);
			cache.add(entry);
		}
		return true;
	}

	public PDF getFromCache(String key) {
		for (WeakHashMap<String, PDF> pdfs : cache) {
			if (pdfs != null && pdfs.get(key) != null) {
				return pdfs.get(key);
			}
		}
		return null;
	}

	private static PdfRenderCache instance;

	private PdfRenderCache() {

	}

	public static synchronized PdfRenderCache getInstance() {
		if (instance == null)
			instance = new PdfRenderCache();
		return instance;
	}

	private synchronized PDF openPdf(String fileName)  {
		PDF pdf = getFromCache(fileName);
		if (pdf != null) {
			return pdf;
		}
		try {
			pdf = new PDF(new File(fileName), 1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A missing or invalid file gives null and is not cached, so the next call tries to open
		// it again.
		if (pdf == null || !pdf.isValid()) {
			return null;
		} else {
			addToCache(fileName, pdf);
		}
		return pdf;
	}

	public synchronized Bitmap renderBitmap(PDF pdf, int zoom, int width, int height) {
		Log.v("PDFContentProvider", "getBitmapFromPdfFile:" + pdf.mFileName);
		Bitmap mBitmap = null;
		if (pdf == null || !pdf.isValid()) {
			return null;
		}
		// Only page 0 is rendered.
		int[] imgData = pdf.renderPage(0, zoom, 0, 0, 0, false, false, new PDF.Size(width,
				height));
		try {

			if (Build.VERSION.SDK_INT >= 8) {
				mBitmap = Bitmap.createBitmap(imgData, width, height, Bitmap.Config.RGB_565);
			} else {
				mBitmap = Bitmap.createBitmap(imgData, width, height, Bitmap.Config.RGB_565);
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		Log.v("PDFContentProvider", "getBitmapFromPdfFile:END:" + pdf.mFileName);
		return mBitmap;
	}

	private static int baseZoom = 1000;

	public synchronized Bitmap loadThumbnail(String path) {
		PDF pdf = openPdf(path);
		if (pdf == null) {
			return null;
		}
		PDF.Size size = new PDF.Size();
		pdf.getPageSize(0, size);
		float scale=calcScale(size);
		// A 500×400 page has area 200000, so the scale 2.0 clamps to 1.5, zoom becomes 1500 and
		// the bitmap 750×600.
		int zoom=(int) (baseZoom*scale);
		Log.e("zoom---------------->", zoom + "");
		return renderBitmap(pdf, zoom, (int) (size.width*scale), (int) (size.height*scale));
	}

	/**
	 * Scales toward about 400000 pixels of page area, clamped to 0.5–1.5. A 1000×800 page gives
	 * 0.5.
	 */
	private float calcScale(PDF.Size size) {
		float sArea=400000f;
		float tArea=size.height*size.width;
		float sc=sArea/tArea;
		if(sc>1.5d){
			sc=1.5f;
		}
		if(sc<0.5d){
			sc=0.5f;
		}
		return sc;
	}

	@Override
	protected void finalize() throws Throwable {
		if (cache != null) {
			cache.clear();
		}
	}



	/**
	 * Counts names ending in "pdf" in any letter case, with no dot required. Returns 0 when the
	 * directory is missing or cannot be listed.
	 */
	public int countPdfFiles(BookItem item)
	{
		String pdfDirPath = PathUtil.getBookDir(item.toBook()) ;
		File pdfDir = new File(pdfDirPath);
		if(pdfDir.isDirectory() == false)
			return 0;
		String[] fileNames = pdfDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith("pdf");
			}
		});
		return fileNames==null||fileNames.length==0?0:fileNames.length;

	}

	/**
	 * Returns full paths, sorted as strings, or null when the book directory does not exist, where
	 * countPdfFiles returns 0 instead.
	 */
	public List<String> listPdfFiles(BookItem item) {
		String pdfDirPath = PathUtil.getBookDir(item.toBook()) ;
		File pdfDir = new File(pdfDirPath);

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith("pdf");
			}
		};
		if (pdfDir.isDirectory()) {
			List<String> fileNames=new ArrayList<String>();
			for (String string : Arrays.asList(pdfDir.list(filter))) {
				fileNames.add(pdfDirPath+"/"+string);
			}
			Collections.sort(fileNames);
			return fileNames;
		} else
			return null;
	}

	/**
	 * Calls finalize on every cached PDF before emptying the queue.
	 */
	public void clearCache() {
		if (cache != null) {
			for (WeakHashMap<String, PDF> item : cache) {
				for (String c : item.keySet()) {
					item.get(c).finalize();
				}
			}
			cache.clear();
		}
	}
}
