/*
 * Fetches a user's experience stats from the user service. As side results it also keeps the
 * user's favorite categories and read-time list in fields, which the getters expose once the run
 * has finished.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.NewCategory;
import com.pelverix.model.ReadStats;
import com.pelverix.model.ReadTimeInfo;

import java.util.List;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * 
 * 加载用户的经验信息、偏好分类及阅读时间信息
 * 
 */
public class ExperienceInfoTask extends BaseRoboAsyncTask {

	@Inject
	UserService userService;

	private String userId;
	
	private List<NewCategory> categories=null;
	
	private List<ReadTimeInfo> readTimes=null;
	private final String categoryKey="experience_category";
	private final String readTimeKey="experience_readTime";
	private final String infoKey="experience_info";

	public ExperienceInfoTask(Context context, String userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	protected Object run() throws Exception {
		return this.loadExperience();
	}

	/**
	 * Throws before any server call when userId is empty. The three calls run in order, so if a
	 * later one fails, the fields set by earlier calls stay set but no stats are returned.
	 */
	protected ReadStats loadExperience() throws Exception {
		if (StringUtil.isEmpty(userId))
			throw new Exception("userID is null");
		categories=userService.getUserFavoriteCategories(userId);
		readTimes=userService.getUserReadTimes(userId);
		return userService.getUserExperience(this.userId);
	}

	public List<ReadTimeInfo> getReadTimes() {
		return readTimes;
	}

	public List<NewCategory> getCategories() {
		return categories;
	}
}
