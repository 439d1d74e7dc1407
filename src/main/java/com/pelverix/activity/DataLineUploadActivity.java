/*
 * Shows a step-by-step guide for copying files to the phone over a USB cable, as cards in a list.
 * The intent's action picks the guide. A null intent or ACTION_IMPORT_FONT gives three font steps
 * that point at the app's fonts folder. Any other action, such as ACTION_IMPORT_BOOK, gives five
 * book-import steps. The cards are added once in onCreate, and the adapter is released in
 * onDestroy.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.DataLineImportAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.TitleCard;

import roboguice.inject.InjectView;

public class DataLineUploadActivity extends SupperActivity {
	
	@InjectView(R.id.act_data_line_import_list) ListView importList;
	private DataLineImportAdapter importAdapter;

	
	
	@Override
	protected int getContentView() {
		return R.layout.act_data_line_upload;
	}
	
	/**
	 * The action string set here is the one addStepCards compares against to pick the font steps.
	 */
	public static Intent createFontImportIntent(Context context){
		Intent i=new Intent(context, DataLineUploadActivity.class);
		i.setAction("ACTION_IMPORT_FONT");
		return i;
	}
	
	/**
	 * Any action other than the font one selects the book steps, so this action string only has to
	 * differ from it.
	 */
	public static Intent createBookImportIntent(Context context){
		Intent i=new Intent(context, DataLineUploadActivity.class);
		i.setAction("ACTION_IMPORT_BOOK");
		return i;
	}
	
	@Override
	protected ActionBarConfig onActionBarCreate() {
		return new ActionBarConfig("导入教程");
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		importAdapter=new DataLineImportAdapter(this);
		importList.setAdapter(importAdapter);
		addStepCards();
	}
	
	private void addStepCards(){
		// The null check comes first so getAction is never called on a missing intent, which falls
		// back to the font guide.
		if(this.getIntent()==null||"ACTION_IMPORT_FONT".equals(this.getIntent().getAction())){
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_1, "第一步:", "使用手机连接电脑，并打开“我的计算机”，找到手机文件夹"), null);
			// The folder path is built from the package-name string resource, so it follows
			// whatever package name that resource holds.
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_2, "第二步:", "找到对应文件夹。文件路径：/Android/data/"+this.getResources().getString(R.string.cur_package_name)+"/files/fonts"), null);
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_3, "第三步:", "添加格式为TTF、OTF、TTC的文件到“fonts”文件夹。"), null);
		}else{
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_1, "第一步:", "使用手机连接电脑，并打开“我的计算机”，找到手机文件夹。"), null);
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_b2, "第二步:", "进入手机文件夹,添加格式为TXT、UMD、PDF、EPUB、EBK2、MOBI的书籍，放入手机文件夹中。"), null);
			// The app name comes from a string resource rather than being written into the text.
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_b3, "第三步:", "打开"+this.getResources().getString(R.string.act_name)+"App,进入书架点击右上角菜单,选择导入书籍。"), null);
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_b4, "第四步:", "点击最底部,导入本机书籍"), null);
			importAdapter.addCard(new TitleCard(R.drawable.data_line_upload_b5, "第五步:", "进入书籍筛选界面，选择需要导入的书籍，点击导入书架即可。"), null);
		}
		// All cards are added before a single refresh of the list.
		importAdapter.notifyDataSetChanged();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the adapter only after the base class has finished its own teardown.
    	importAdapter.release();
    }
	
}
