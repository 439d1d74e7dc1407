/*
 * Fetches VIP recharge packages from BookPacketService in the background. Through
 * getDefaultVipLevels it also offers a static built-in list of four packages that needs no
 * network.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookPacketService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RechargePackage;

import java.util.ArrayList;
import java.util.List;

public class GetVipLevelTask extends BaseRoboAsyncTask
{

	@Inject
	BookPacketService vipService;

	@Override
	protected Object run() throws Exception
	{
		return loadVipLevels();
	}

	public GetVipLevelTask(Context context)
	{
		super(context);
	}

	protected List<RechargePackage> loadVipLevels() throws Exception
	{
		return vipService.getVipLevels();
	}

	public static List<RechargePackage> getDefaultVipLevels()
	{
		// A new list is built on each call, so callers may change it; the packages are ordered by
		// their second argument, 30, 90, 180 and 360.
		List<RechargePackage> list = new ArrayList<RechargePackage>();

		list.add(new RechargePackage("vip30", 30, 1200, 12, (float) 50));
		list.add(new RechargePackage("vip90", 90, 2500, 25, (float) 150));
		list.add(new RechargePackage("vip180", 180, 5000, 50, (float) 300));
		list.add(new RechargePackage("vip360", 360, 9800, 98, (float) 600));


		return list;
	}
}
