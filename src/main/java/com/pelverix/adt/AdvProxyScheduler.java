/*
 * Chooses which of two chapter-page proxies, horizontal or vertical, should show the next ad. The
 * constructor merges the position lists of both proxies to seed cur_adv_pri.
 * getAdvProxyByChapterPageV2 logs the choice made by getAdvProxy and returns it. getAdvProxy
 * compares cur_adv_pri with the current priority of each proxy and moves it when neither proxy
 * matches.
 */
package com.pelverix.adt;

import commonutil.StringUtil;

import ads.AdvPosition;
import ads.AdvPositionList;

import com.core.sdk.core.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 广告调度器
 */
public class AdvProxyScheduler {

	private static final String TAG = AdvProxyScheduler.class.getSimpleName();

	private final AdvProxyByChapterPageV2 adHor, adVer;

	private final List<AdvPosition> totalLst;

	private String cur_adv_pri = null;

	/**
	 * Both proxies must be non-null, since their position lists are read here.
	 */
	public AdvProxyScheduler(AdvProxyByChapterPageV2 adHor,
			AdvProxyByChapterPageV2 adVer) {
		this.adHor = adHor;
		this.adVer = adVer;
		List<AdvPosition> lst = new ArrayList<AdvPosition>();
		for (AdvProxyByChapterPageV2 ad : Arrays.asList(adHor, adVer)) {
			AdvPositionList apl = ad.getAdvPosLst();
			if (apl != null && apl.getApLst() != null) {
				lst.addAll(apl.getApLst());
			}
		}
		totalLst = AdvPositionList.sortLst(lst);
		// cur_adv_pri starts at the highest priority of both proxies' positions; with none,
		// it stays null and getAdvProxy returns null.
		if (totalLst.size() > 0) {
			cur_adv_pri = String.valueOf(totalLst.get(0).getPri());
		}
	}

	public AdvProxyByChapterPageV2 getAdvProxyByChapterPageV2() {
		AdvProxyByChapterPageV2 runnableProxy = getAdvProxy();
		if (runnableProxy == null) {
			Logger.e(TAG,
					"getAdvProxyByChapterPageV2(),runnableProxy is null");
			return null;
		}
		if (runnableProxy == adHor) {
			Logger.e(TAG,
					"getAdvProxyByChapterPageV2(),runnableProxy=横屏,cur_adv_pri="
							+ cur_adv_pri);
		} else if (runnableProxy == adVer) {
			Logger.e(TAG,
					"getAdvProxyByChapterPageV2(),runnableProxy=竖屏,cur_adv_pri="
							+ cur_adv_pri);
		}
		return runnableProxy;
	}

	/**
	 * 从两个广告中得到哪个广告可以展示
	 */
	private AdvProxyByChapterPageV2 getAdvProxy() {
		if (StringUtil.isEmpty(cur_adv_pri))
			return null;
		String pri_adv_hor = adHor.getCur_adv_pri();
		String pri_adv_ver = adVer.getCur_adv_pri();
		// Priorities are compared as strings, so a match needs the same text, ignoring case.
		if (cur_adv_pri.equalsIgnoreCase(pri_adv_hor)
				&& cur_adv_pri.equalsIgnoreCase(pri_adv_ver)) {
			// 1、已展示的广告同时为横向广告和竖向广告
			return pickRandom();
		}
		if (cur_adv_pri.equalsIgnoreCase(pri_adv_hor)) {
			// 2、优先展示横向广告
			return adHor;
		}
		if (cur_adv_pri.equalsIgnoreCase(pri_adv_ver)) {
			// 3、优先展示竖向广告
			return adVer;
		}
		// Reached only when neither proxy is at cur_adv_pri, and both priorities must then be
		// numeric strings or parseInt throws. Example: cur "5", hor "3" and ver "4" give 3 < 4, so
		// cur_adv_pri becomes "4" and adVer is returned.
		int horPri = Integer.parseInt(pri_adv_hor);
		int verPri = Integer.parseInt(pri_adv_ver);
		if (horPri > verPri) {
			cur_adv_pri = pri_adv_hor;
			return adHor;
		}
		if (horPri == verPri) {
			// 随机一下
			AdvProxyByChapterPageV2 rand = pickRandom();
			if (rand == adHor) {
				cur_adv_pri = pri_adv_hor;
			} else {
				cur_adv_pri = pri_adv_ver;
			}
			return rand;
		}
		cur_adv_pri = pri_adv_ver;
		return adVer;
	}

	private AdvProxyByChapterPageV2 pickRandom() {
		// r falls between 1 and 101; an even r picks the vertical proxy and an odd r the
		// horizontal one.
		long r = Math.round(Math.random() * 100) + 1;
		if (r % 2 == 0) {
			return adVer;
		}
		return adHor;
	}

}
