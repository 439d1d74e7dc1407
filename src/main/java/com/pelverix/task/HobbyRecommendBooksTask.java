/*
 * Fetches the hobby recommendation tags from the book API and narrows them to three entries picked
 * by tag type, in a fixed order; run() returns the result of pickRecommendTags().
 * defaultRecommendTags() builds a separate two-entry list locally, with no service call.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.BookApi;
import app.data.TagBook;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HobbyRecommendBooksTask extends BaseRoboAsyncTask{
	
	@Inject
	BookApi service;

	public HobbyRecommendBooksTask(Context context) {
		super(context);
	}

	@Override
	protected Object run() throws Exception
	{
		return pickRecommendTags();
	}
	
	protected List<TagBook> pickRecommendTags() throws Exception
	{
		List<TagBook> allList=service.getHobbyRecommendBooks();
		
		if(allList==null) return null;
		
		TagBook yiwen=null;
		
		TagBook wuhuo=null;
		
		TagBook gudai=null;
		// If several entries share a tag type, the last one in the list wins, because each match
		// overwrites the earlier one.
		for(TagBook tb:allList)
		{
			int tagType=tb.getTagType();
			if(tagType==1) wuhuo=tb;
			if(tagType==2) yiwen=tb;
			if(tagType==22) gudai=tb;
		}
		// If any of the three types is missing, the whole result is null rather than a partial
		// list.
		if(yiwen==null||wuhuo==null||gudai==null) return null;
		
		// The list from the service is cleared and refilled in place, so the result is ordered
		// type 2, type 1, type 22 whatever the input order was.
		allList.clear();
		allList.add(yiwen);
		allList.add(wuhuo);
		allList.add(gudai);
		return allList;
	}
	
	public List<TagBook> defaultRecommendTags()
	{
		List<TagBook> tagBooks=new ArrayList<TagBook>(2);
		TagBook yiwen=new TagBook(2);
		TagBook wuhuo=new TagBook(1);
		tagBooks.add(yiwen);
		tagBooks.add(wuhuo);
		return tagBooks;
	}

}
