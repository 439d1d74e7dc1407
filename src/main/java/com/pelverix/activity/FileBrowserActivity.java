/*
 * Lets the user pick local book files and import them into a shelf group, either from a background
 * scan of external storage or by walking directories by hand. onCreate loads the already-imported
 * list into the static importedBooks map and only then requests storage permission; once it is
 * granted, switchScanMode shows whichever mode the radio group has checked. In auto mode
 * FileScanTask runs, messages on scanHandler prepend found files one by one, and the task's
 * success result replaces the whole list. Item clicks toggle checks, collectSelectedFiles rebuilds
 * selectedFiles from the visible mode's adapter, and the import button hands that list to
 * BookFileImportTask.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import app.ui.holder.FileItemState;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.adapter.FileBrowserAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.FileItem2;
import com.pelverix.task.LoadAlreadlyImportedBookList;
import com.pelverix.task.FileScanTask;
import com.pelverix.task.BookFileImportTask;
import com.pelverix.util.PermissionUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

import app.dialog.LoadingDialog;

public class FileBrowserActivity extends SupperActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	@InjectView(R.id.act_file_browser_lv)
	ListView autoScanList;
	@InjectView(R.id.act_file_browser_import_tv)
	TextView importButton;
	@InjectView(R.id.act_file_browser_cur_file_path_tv)
	TextView curPathText;
	@InjectView(R.id.act_file_browser_lv_for_dir)
	ListView dirList;
	@InjectView(R.id.act_file_browser_layout_dir)
	View dirLayout;
	@InjectView(R.id.act_file_browser_radio_group)
	RadioGroup radioGroup;

	FileBrowserAdapter autoScanAdapter = null;
	FileBrowserAdapter dirAdapter = null;

	/**
	 * Keys of books already on the shelf, refilled from each LoadAlreadlyImportedBookList result
	 * and extended by ImportResultHandler with null values; static so other classes read it
	 * through getImportedBooks, which is why onDestroy empties it.
	 */
	private static Map<String,String> importedBooks = new HashMap<String,String>();
	/**
	 * Guards importSelectedFiles against a second import while one runs; being static it spans
	 * activity instances, and both onFinally and onDestroy reset it.
	 */
	private static boolean importing=false;

	public static Map<String, String> getImportedBooks() {
		return importedBooks;
	}

	private AlertDialog progressDialog = null;

	private String rootPath = null;

	/**
	 * Cached result of the last full scan; when it is non-empty, returning to auto mode rebuilds
	 * rows from it instead of scanning again.
	 */
	private List<File> scannedFiles = new ArrayList<File>();

	private ScanResultHandler scanHandler = null;

	/**
	 * Files checked in the active mode, rebuilt from scratch by collectSelectedFiles, handed to
	 * the import task and emptied in that task's onFinally.
	 */
	private volatile List<File> selectedFiles = new ArrayList<File>();

	volatile HashMap<String, String> pathMap = new HashMap<String, String>();

	/**
	 * Directory shown in browse mode; it starts at rootPath, and the back key walks up from it
	 * until it reaches rootPath again.
	 */
	private File currentDir = null;

	public static Intent createIntent(Context context, int gid) {
		Intent localIntent = new Intent(context, FileBrowserActivity.class);
		localIntent.putExtra("gid", gid);
		return localIntent;
	}

	/**
	 * True from the scan task's onPreExecute until its onFinally, so scanLocalBooks ignores repeat
	 * calls in between.
	 */
	private volatile boolean scanning = false;

	@Override
	protected ActionBarConfig onActionBarCreate() {
		return new ActionBarConfig("导入本机书籍");
	}

	@Override
	public void onClick(View v) {
		if (v == importButton) {
			// The selection is re-read first so the count reflects the mode that is visible now,
			// even if nothing was toggled since the last switch.
			collectSelectedFiles(radioGroup.getCheckedRadioButtonId());
			if (selectedFiles.size() == 0) {
				ToastUtil.show(this, "请选择要导入的书籍!");
				return;
			}
			importSelectedFiles();
		}
	}

	/**
	 * Keeps every directory except one named like the app package (case-insensitive), and only the
	 * files isBookFile accepts, so browse mode lists folders and books only.
	 */
	private final FileFilter fileFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				String fileName = file.getName();
				return !SupperApplication.getInstance().getPackageName().equalsIgnoreCase(fileName);
			} else {
				return isBookFile(file);
			}
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switchScanMode(checkedId);
	}

	private void switchScanMode(int checkedId) {
		// The auto list is cleared before recounting, so in auto mode collectSelectedFiles sees no
		// rows and the label reads 0, while browse mode keeps the checks already set in
		// dirAdapter.
		autoScanAdapter.clearItems();
		collectSelectedFiles(checkedId);
		if (checkedId == R.id.act_file_browser_radio_auto_scan) {
			dirLayout.setVisibility(View.GONE);
			autoScanList.setVisibility(View.VISIBLE);
			// The first visit scans; later visits rebuild rows from scannedFiles with every check
			// reset.
			if (scannedFiles.size() <= 0) {
				Log.i("PERMISSIONS_FLAG_STORE", "loadAllCanImportedFiles");
				scanLocalBooks();
			} else {
				Log.i("PERMISSIONS_FLAG_STORE", "addFilesForScan");
				populateScanList(scannedFiles);
			}
		} else if (checkedId == R.id.act_file_browser_button_browser_local_book) {
			dirLayout.setVisibility(View.VISIBLE);
			autoScanList.setVisibility(View.GONE);
			// Re-lists currentDir, which gives its entries fresh unchecked states.
			browseDirectory(currentDir);
		}
	}

	private void importSelectedFiles() {
		// A click while an import runs is dropped without any message.
		if(importing){
			return;
		}

		importing=true;

		// ImportResultHandler receives per-file progress, and the overrides tie the task's
		// lifecycle to this activity's dialog, selection and guard flag.
		BookFileImportTask task = new BookFileImportTask(this, selectedFiles, new ImportResultHandler(this)) {

			@Override
			protected void onSuccess(Object result) throws Exception {
				afterImport((Void) result);
			}

			@Override
			protected void onPreExecute() throws Exception {
				showLoadingDialog("正在处理，请稍候...");
			};
			
			// After success, the imported list is reloaded, every row is unchecked, and the shelf
			// is asked to refresh.
			protected void afterImport(Void t) throws Exception {
				clearAllSelections();
				FileBrowserActivity.this.sendBookShelfRefresh();
			}

			@Override
			protected void onFinally() throws RuntimeException {
				importing=false;
				selectedFiles.clear();
				dismissProgressDialog();
			}
		};

		// Group id comes from the extra set by createIntent; it is 0 when that extra is absent.
		task.setGroupId(getIntent().getIntExtra("gid", 0));
		task.execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Invoked by EasyPermissions after a grant for this request code, and directly by grantStorage
	 * in onCreate.
	 */
	@AfterPermissionGranted(996)
	public void onPermissionGranted() {
		switchScanMode(radioGroup.getCheckedRadioButtonId());
	}

	private void updateImportLabel(int count) {
		importButton.setText("导入书架(" + count + ")");
	}

	/**
	 * ImportResultHandler sends progress text here; nothing happens without a dialog, and a dialog
	 * that was hidden is shown again.
	 */
	public void updateProgressMessage(String message) {
		if (progressDialog == null)
			return;
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog == null)
			return;
		progressDialog.dismiss();
		// Nulling the field makes the next showLoadingDialog build a fresh dialog.
		progressDialog = null;
	}

	private void showLoadingDialog(String message) {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this, message);
		} else {
			progressDialog.setMessage(message);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		importing=false;

		// The static map outlives this instance, so it is emptied here.
		getImportedBooks().clear();

		if (autoScanAdapter != null) {
			autoScanAdapter.destory();
		}
		if (scanHandler != null) {
			// Drops queued scan rows so none are prepended after destruction.
			scanHandler.removeMessages(52394);
		}

		pathMap.clear();
		pathMap = null;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		autoScanAdapter = new FileBrowserAdapter(this);
		autoScanList.setAdapter(autoScanAdapter);
		autoScanList.setOnItemClickListener(this);

		dirAdapter = new FileBrowserAdapter(this);
		dirList.setAdapter(dirAdapter);
		dirList.setOnItemClickListener(this);
		importButton.setOnClickListener(this);
		// Root of the scan and the upper bound for back navigation.
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// Permission is requested only after the imported list has loaded, so scanning and
		// browsing start once importedBooks is filled.
		new LoadAlreadlyImportedBookList(this) {
			@Override
			protected void onSuccess(Map<String, String> t) throws Exception {
				loadImported(t);
			}

			protected void loadImported(Map<String, String> t) throws Exception {

				importedBooks.clear();

				if(t!=null&&t.size()>0){
					importedBooks.putAll(t);
				}

				// A grant shows the checked mode; a dismiss is forwarded to the activity's
				// onDismiss and reported as handled.
				PermissionUtil.requestStoragePermission(FileBrowserActivity.this,
						()->grantStorage(),
						(i,di,b)->handleDismiss(i,di,b));
			}

			private void grantStorage(){
				onPermissionGranted();
			}

			private boolean handleDismiss(int i, DialogInterface di, Bundle b) {
				FileBrowserActivity.this.onDismiss(i,di,b);
				return true;
			}
		}.execute();

		// The field is still null during creation, so browsing always starts at rootPath.
		if (currentDir == null) {
			currentDir = new File(rootPath);
			curPathText.setText(currentDir.getAbsolutePath());
		}
		// Set last, so no mode switch runs before the adapters and currentDir exist.
		radioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Reloads importedBooks asynchronously and, once it arrives, unchecks every row in both lists;
	 * selectedFiles is emptied separately by the import task's onFinally.
	 */
	private void clearAllSelections() {

		new LoadAlreadlyImportedBookList(this) {
			@Override
			protected void onSuccess(Map<String, String> t) throws Exception {
				loadImported(t);
			}

			protected void loadImported(Map<String, String> t) throws Exception {
				importedBooks.clear();

				if(t!=null&&t.size()>0){
					importedBooks.putAll(t);
				}

				if (autoScanAdapter != null) {
					ArrayList<AdapterItem<FileItem2, FileItemState>> items = autoScanAdapter.getItems();
					if (items != null && items.size() > 0) {
						for (AdapterItem<FileItem2, FileItemState> fileItemStateAdapterItem : items) {
							FileItemState state = fileItemStateAdapterItem.getState();
							state.setChecked(false);
						}
					}
					autoScanAdapter.notifyDataSetChanged();
				}
				if (dirAdapter != null) {
					ArrayList<AdapterItem<FileItem2, FileItemState>> items = dirAdapter.getItems();
					if (items != null && items.size() > 0) {
						for (AdapterItem<FileItem2, FileItemState> fileItemStateAdapterItem : items) {
							FileItemState state = fileItemStateAdapterItem.getState();
							state.setChecked(false);
						}
					}
					dirAdapter.notifyDataSetChanged();
				}
			}

		}.execute();

	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView,
			View paramView, int position, long paramLong) {
		try {
			FileBrowserAdapter fileBrowserAdapter = null;
			if (paramAdapterView == autoScanList) {
				fileBrowserAdapter = autoScanAdapter;
			} else if (paramAdapterView == dirList) {
				fileBrowserAdapter = dirAdapter;
			}

			// Ignores clicks from other views and positions past the current count.
			if (fileBrowserAdapter == null || fileBrowserAdapter.getCount() == 0) {
				return;
			}

			if(position >= fileBrowserAdapter.getCount()){
				return;
			}

			AdapterItem<FileItem2, FileItemState> adapterItem = fileBrowserAdapter.getItem(position);

			File itemFile = adapterItem.getData().getFile();

			// Directories are opened; files toggle their check unless already imported, and then
			// the selection and button count are rebuilt.
			if (itemFile.isDirectory()) {
				browseDirectory(itemFile);
			} else if (itemFile.isFile()) {
				FileItemState fileItemState = adapterItem.getState();
				if(fileItemState.getImported()){
					return;
				}
				fileItemState.setChecked(!fileItemState.getChecked());
				fileBrowserAdapter.notifyDataSetChanged();
				collectSelectedFiles(radioGroup.getCheckedRadioButtonId());
			}
		} catch (Exception ex) {
			// Any failure during a click is printed and swallowed.
			ex.printStackTrace();
		}

	}

	/**
	 * An unknown mode id leaves selectedFiles and the button label unchanged. An empty adapter
	 * empties them.
	 */
	private void collectSelectedFiles(int checkId) {
		FileBrowserAdapter curFileBrowserAdapter = null;
		if (checkId == R.id.act_file_browser_radio_auto_scan) {
			curFileBrowserAdapter = autoScanAdapter;
		} else if (checkId == R.id.act_file_browser_button_browser_local_book) {
			curFileBrowserAdapter = dirAdapter;
		}
		if (curFileBrowserAdapter != null) {
			ArrayList<AdapterItem<FileItem2, FileItemState>> items = curFileBrowserAdapter.getItems();

			selectedFiles.clear();

			for (AdapterItem<FileItem2, FileItemState> item : items) {
				if (item.getState().getChecked()) {
					File itemFile = item.getData().getFile();
					selectedFiles.add(itemFile);
				}
			}

			updateImportLabel(selectedFiles.size());
		}

	}

	/**
	 * Files are inserted at index 0, so they sit above folders in reverse listing order, while
	 * folders keep their order. Example: listing [a/, b.txt, c/, d.epub] gives d.epub, b.txt, a/,
	 * c/.
	 */
	private void browseDirectory(File currentFile) {
		if (currentFile == null)
			return;
		dirAdapter.clearItems();

		currentDir = currentFile;
		// listFiles gives null for unreadable or non-directory paths; the list then stays empty
		// but the path label still updates.
		File[] listFiles = currentFile.listFiles(fileFilter);
		if (listFiles != null && listFiles.length > 0) {
			for (File nextFile : listFiles) {
				FileItemState fileItemState = new FileItemState();
				FileItem2 item = new FileItem2(nextFile);
				if (nextFile.isDirectory()) {
					String folderName = nextFile.getName().trim();
					// Repeats the filter's package-name check, this time on the trimmed name.
					if(folderName.equalsIgnoreCase(getPackageName())){
						continue;
					}
					dirAdapter.addItem(item, fileItemState);
				} else if (nextFile.isFile()) {
					dirAdapter.addItem(0, item, fileItemState);
				}
			}
		}
		dirAdapter.notifyDataSetChanged();
		curPathText.setText(currentFile.getAbsolutePath());
	}

	private void scanLocalBooks() {

		if(scanning){
			return;
		}

		// Created once and reused, so later scans post to the same handler.
		if (scanHandler == null) {
			scanHandler = new ScanResultHandler(this);
		}

		FileScanTask defaultAsyncTask = new FileScanTask(this, scanHandler, rootPath) {

			@Override
			protected void onSuccess(Object result) throws Exception {
				handleScanResult((List<File>) result);
			}

			@Override
			protected void onPreExecute() throws Exception {
				scanning=true;
				showProgressDialog("加载中...");
			};

			protected void handleScanResult(List<File> t) throws Exception {
				// Base onSuccess runs first; a null or empty result leaves the cache empty and the
				// list holding only the rows the handler prepended.
				super.onSuccess(t);
				scannedFiles.clear();

				if (t == null || t.size() <= 0) {
					return;
				}
				scannedFiles.addAll(t);
				// Replaces the incrementally prepended rows with the full result in result order.
				populateScanList(t);

			}

			@Override
			protected void onFinally() throws RuntimeException {
				closeProgressDialog();
				scanning=false;
			}
		};
		defaultAsyncTask.execute();
	}

	private void populateScanList(List<File> files) {
		autoScanAdapter.clearItems();
		for (File SDCardRoot : files) {
			FileItem2 item = new FileItem2(SDCardRoot);
			// Every rebuilt row starts unchecked, so checks do not survive a mode switch.
			autoScanAdapter.addItem(item, new FileItemState(false));
		}
		autoScanAdapter.notifyDataSetChanged();
	}

	/**
	 * Used by ScanResultHandler to show each file as soon as the scan reports it, newest on top.
	 */
	private void prependScannedFile(File file){
		FileItemState fileItemState = new FileItemState();
		FileItem2 item = new FileItem2(file);
		autoScanAdapter.addItem(0, item, fileItemState);
		autoScanAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the activity weakly so a queued message does not keep a destroyed activity alive, and
	 * drops messages once it is gone.
	 */
	private static class ScanResultHandler extends Handler {

		WeakReference<FileBrowserActivity> activityRef = null;

		private ScanResultHandler(FileBrowserActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {

			FileBrowserActivity activity = activityRef.get();
			if(activity==null){
				return;
			}

			if(message.what == 52394) {

				// Rows that arrive while browse mode is shown are dropped; the final scan result
				// still fills scannedFiles.
				if (activity.radioGroup.getCheckedRadioButtonId() != R.id.act_file_browser_radio_auto_scan) {
					return;
				}

				// obj is turned into a string and used as a file path.
				String toStr = message.obj.toString();

				activity.prependScannedFile(new File(toStr));
			}
		}
	}

	/**
	 * Handles import progress: for what 1, obj carries text with a '#' separator and arg1 and arg2
	 * carry two counts.
	 */
	private static class ImportResultHandler extends Handler{

		WeakReference<FileBrowserActivity> activityRef = null;

		private ImportResultHandler(FileBrowserActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			if(message.what==1){
				String updateTxt=message.obj.toString();
				// The first part goes to the progress dialog and the second becomes an
				// importedBooks key; for example 'text#k' shows text and marks k as imported.
				String[] pair=updateTxt.split("#");
				activityRef.get().updateProgressMessage(pair[0]);

				importedBooks.put(pair[1],null);
				// The label shows arg1 minus arg2; for example arg1 5 and arg2 2 display 3.
				activityRef
						.get()
						.updateImportLabel(message.arg1-message.arg2);
			}
		}
	}

	/**
	 * The name is lowercased and stripped of spaces first. Names over 32 characters and files
	 * under 10240 bytes are rejected, then only six extensions pass. Example: 'My Book.TXT'
	 * becomes 'mybook.txt' and passes if it holds at least 10240 bytes.
	 */
	public static boolean isBookFile(File file) {
		String lowStr = file.getName().toLowerCase().replace(" ", "");

		if(lowStr.length()>32){
			return false;
		}

		if (file.length() < (10 * 1024)) {
			return false;
		}

		return lowStr.endsWith(".txt") || lowStr.endsWith(".epub")
				|| lowStr.endsWith(".pdf") || lowStr.endsWith(".ebk2") || lowStr.endsWith(".umd") || lowStr.endsWith(".mobi");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves up one directory while currentDir is below rootPath; at rootPath, or at a
		// directory with no parent, the default back handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			if(currentDir!=null&&currentDir.getParentFile()!=null&&!currentDir.getAbsolutePath().equalsIgnoreCase(rootPath)){
				browseDirectory(currentDir.getParentFile());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getContentView() {
		return R.layout.act_file_browser;
	}

}
