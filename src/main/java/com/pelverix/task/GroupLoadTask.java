/*
 * Loads book groups from BookGroupDao and sets each group's book count from
 * BookDao.getBookCountByGroup, returning the same group objects. If either DAO returns null or an
 * empty result, the groups are returned without counts set.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.model.BookGroup;

import java.util.List;
import java.util.Map;

public class GroupLoadTask extends BaseRoboAsyncTask
{

	@Inject
	BookGroupDao bookGroupDao;

	@Inject
	BookDao bookDao;

	@Override
	public Object run() throws Exception
	{
		return loadBookGroups();
	}

	public GroupLoadTask(Context context)
	{
		super(context);
	}

	public List<BookGroup> loadBookGroups() throws Exception
	{
		List<BookGroup> lstGroup = this.bookGroupDao.getBookGroupList();
		if (lstGroup != null && lstGroup.size() > 0)
		{
			Map<String, Integer> ruleMap = bookDao.getBookCountByGroup();
			if (ruleMap != null && ruleMap.size() > 0)
			{
				for (BookGroup item : lstGroup)
				{
					// Counts are keyed by the group id as a string, so id 5 looks up "5"; groups
					// absent from the map keep their existing count.
					String groupId = item.getGroupId() + "";
					if (!ruleMap.containsKey(groupId))
						continue;
					int count = ruleMap.get(groupId);
					item.setBookCount(count);
				}
			}
		}
		return lstGroup;
	}
}
