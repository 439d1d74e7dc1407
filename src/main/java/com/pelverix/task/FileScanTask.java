/*
 * Walks a directory tree from rootPath and collects book files. Each one is reported to the
 * handler as a Message with what 52394 and the absolute path, as soon as it is found. A FileFilter
 * decides what to descend into or keep, skipping directories named after the application package
 * and empty files, and counts directories and files as a side effect. scan times the walk, logs
 * the counts and returns the collected files.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;

import com.core.sdk.core.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileScanTask extends BaseRoboAsyncTask
{
	
	
	
	@Override
    protected Object run() throws Exception {
		return scan();
    }

	String rootPath=null;

	/**
	 * Receives each accepted non-directory entry found while walking directories, in visiting
	 * order.
	 */
	List<File> files=new ArrayList<File>();
	
	/**
	 * Incremented by the filter for every non-directory entry it examines, including empty and
	 * non-book files that it rejects.
	 */
	int fileCount=0;
	
	/**
	 * Starts at 1 to count the root. The filter adds one for each accepted subdirectory.
	 */
	int dirCount=1;

	public FileScanTask(Context context, Handler handler, String rootPath){
		super(context,handler);
		this.rootPath=rootPath;
	}
	
	protected List<File> scan() throws Exception
	{
		long beginTime=System.currentTimeMillis();
		this.scanDirectory(new File(this.rootPath));
		long endTime=System.currentTimeMillis();
		long spentTime=endTime-beginTime;
		Logger.d(tag, "共扫描目录:"+(dirCount)+"个,文件:"+this.fileCount+"个,耗时:"+spentTime+"毫秒");
		return files;
	}
	
	
	private void scanDirectory(File directory)
	{
		if (directory != null && directory.exists())
		{
			// A root that is itself a file is only reported to the handler, if it is a book file.
			// It is neither added to files nor counted.
			if(directory.isFile()){
				 if(FileBrowserActivity.isBookFile(directory)){
		            	Message msg=new Message();
		            	msg.what=52394;
		            	msg.obj=directory.getAbsolutePath();
		            	handler().sendMessage(msg);
		            }
				return;
			}
			// The filter returns only subdirectories not named after the package and non-empty
			// book files. listFiles gives null for an unreadable directory, which is then skipped.
			File[] files = directory.listFiles(fileFilter);
			if(files!=null&&files.length>0){
		            for (File item : files)
		            {
		                if (item.isDirectory())
		                {
		                	// The package name comes from the task's context here, while the
		                	// filter compares against SupperApplication's. Both compare without
		                	// regard to case.
		                	if(item.getName().equalsIgnoreCase(getContext().getPackageName())){
		                		//跳过应用自身目录
		                	}else{
		                		scanDirectory(item);
		                	}
		                } 
		                else if(item.isFile()) // when file
		                {
		                	// The message is sent before the scan ends, so the handler receives
		                	// paths while the scan is still running. Both send sites use the same
		                	// what code.
		                	Message msg=new Message();
		                	msg.what=52394;
		                	msg.obj=item.getAbsolutePath();
		                	handler().sendMessage(msg);
		                	this.files.add(item);
		                }
		            }
			}
		}
	}

	
	private final FileFilter fileFilter = new FileFilter()
    {
		
		@Override
		public boolean accept(File file) 
		{
			if (file.isDirectory())
            {
				String dn=file.getName();
				if(SupperApplication.getInstance().getPackageName().equalsIgnoreCase(dn)){
					return false;
				}
                dirCount++;
                return true;
            }
			else
			{
				fileCount++;
			}
			
			// Zero-length files are rejected after being counted in fileCount.
			if(file.isFile()&&file.length()==0){
				return false;
			}
			
			return FileBrowserActivity.isBookFile(file); 
		}
	};


}
