package com.pelverix.fragment;

/**
 * 社区首页的精华帖子列表: the same list as CommunityHomePageFragmentAll, of post type 2.
 */
public class CommunityHomePageFragmentEssence extends CommunityHomePageFragmentAll {

    public CommunityHomePageFragmentEssence() {
        page = 2;
    }
}
