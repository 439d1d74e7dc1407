/*
 * Static factories, each returning a new ApiRequest typed as BaseRequest and built from one fixed
 * path string. The class keeps no state and cannot be instantiated. Each call builds a new object,
 * so two calls never return the same request.
 */
package com.pelverix.model;

/**
 * The server's endpoints, one request description each. The path is the endpoint's name in lower
 * case under the app host (ApiRequest.PREFIX_URL_1()).
 */
public final class ApiEndpoints {

    /**
     * Private, so nothing can create an instance; only the static methods are meant to be called.
     */
    private ApiEndpoints() {
    }

    /**
     * Every method below follows this pattern: `new ApiRequest(path)` on each call, returned as
     * the BaseRequest supertype, so callers depend only on BaseRequest and never share a request
     * object between calls.
     */
    public static BaseRequest ADD_OR_REMOVE_MYFAVOURITE() {
        return new ApiRequest("/add_or_remove_myfavourite");
    }

    public static BaseRequest ADD_READ_TIME() {
        return new ApiRequest("/add_read_time");
    }

    public static BaseRequest APPRENTICE() {
        return new ApiRequest("/apprentice");
    }

    public static BaseRequest BOOK_SEARCH_RECOMMEND_BOOKD() {
        return new ApiRequest("/book_search_recommend_bookd");
    }

    public static BaseRequest BOOK_SEARCH_WITHOUT_DATA() {
        return new ApiRequest("/book_search_without_data");
    }

    public static BaseRequest CHECK_NEW_IM_MSG() {
        return new ApiRequest("/check_new_im_msg");
    }

    public static BaseRequest CREATE_DISCUSS() {
        return new ApiRequest("/create_discuss");
    }

    public static BaseRequest CREATE_DISCUSS_REPLY() {
        return new ApiRequest("/create_discuss_reply");
    }

    public static BaseRequest CREATE_FRIENDSHIP() {
        return new ApiRequest("/create_friendship");
    }

    public static BaseRequest CREATE_MX_APP_ORDER() {
        return new ApiRequest("/create_mx_app_order");
    }

    public static BaseRequest CREATE_USER_SOURCE() {
        return new ApiRequest("/create_user_source");
    }

    public static BaseRequest EXCHANGE() {
        return new ApiRequest("/exchange");
    }

    public static BaseRequest FETCH_LIST_FRIENDS() {
        return new ApiRequest("/fetch_list_friends");
    }

    public static BaseRequest GET_ACTIVITY_CONFIG() {
        return new ApiRequest("/get_activity_config");
    }

    public static BaseRequest GET_ADVERT_CONTENT() {
        return new ApiRequest("/get_advert_content");
    }

    public static BaseRequest GET_ADVERT_USER_CHAPTER_CONTENT() {
        return new ApiRequest("/get_advert_user_chapter_content");
    }

    public static BaseRequest GET_ALIPAY_PASS_CODE() {
        return new ApiRequest("/get_alipay_pass_code");
    }

    public static BaseRequest GET_ALL_CHAPTER_INFO_BY_BOOKID() {
        return new ApiRequest("/get_all_chapter_info_by_bookid");
    }

    public static BaseRequest GET_APPLY_MSG_FLAG() {
        return new ApiRequest("/get_apply_msg_flag");
    }

    public static BaseRequest GET_APP_CONFIGS() {
        return new ApiRequest("/get_app_configs");
    }

    public static BaseRequest GET_APP_TYPE_BOOKS() {
        return new ApiRequest("/get_app_type_books");
    }

    public static BaseRequest GET_APP_UPDATE() {
        return new ApiRequest("/get_app_update");
    }

    public static BaseRequest GET_APP_WIDGET_CONFIG_INFO() {
        return new ApiRequest("/get_app_widget_config_info");
    }

    public static BaseRequest GET_BAIDU_AD_INFO() {
        return new ApiRequest("/get_baidu_ad_info");
    }

    public static BaseRequest GET_BALANCE() {
        return new ApiRequest("/get_balance");
    }

    /**
     * A separate path from GET_BALANCE; the only difference is the _post suffix, so the server
     * sees two distinct endpoints.
     */
    public static BaseRequest GET_BALANCE_POST() {
        return new ApiRequest("/get_balance_post");
    }

    public static BaseRequest GET_BANNER_INFO() {
        return new ApiRequest("/get_banner_info");
    }

    public static BaseRequest GET_BEANS_WELFARES() {
        return new ApiRequest("/get_beans_welfares");
    }

    public static BaseRequest GET_BOOKSHELF_BANNER() {
        return new ApiRequest("/get_bookshelf_banner");
    }

    public static BaseRequest GET_BOOKS_BY_BOOK_TAG() {
        return new ApiRequest("/get_books_by_book_tag");
    }

    /**
     * The method name mixes case (By_FREE), but the path is all lower case. Only the path string
     * decides which endpoint is hit.
     */
    public static BaseRequest GET_BOOKS_BY_BOOK_TAG_By_FREE() {
        return new ApiRequest("/get_books_by_book_tag_by_free");
    }

    /**
     * A distinct path from GET_BOOKS_BY_BOOK_TAG_By_FREE; the trailing _2 is part of the path
     * sent.
     */
    public static BaseRequest GET_BOOKS_BY_BOOK_TAG_By_FREE_2() {
        return new ApiRequest("/get_books_by_book_tag_by_free_2");
    }

    public static BaseRequest GET_BOOKS_BY_CATEGORY() {
        return new ApiRequest("/get_books_by_category");
    }

    public static BaseRequest GET_BOOKS_BY_KEY_WORDS() {
        return new ApiRequest("/get_books_by_key_words");
    }

    public static BaseRequest GET_BOOKS_BY_REQ_TYPE() {
        return new ApiRequest("/get_books_by_req_type");
    }

    public static BaseRequest GET_BOOK_AUTHOR_INFO() {
        return new ApiRequest("/get_book_author_info");
    }

    public static BaseRequest GET_BOOK_AWARD_INFO() {
        return new ApiRequest("/get_book_award_info");
    }

    public static BaseRequest GET_BOOK_AWARD_LIST() {
        return new ApiRequest("/get_book_award_list");
    }

    public static BaseRequest GET_BOOK_DETAIL() {
        return new ApiRequest("/get_book_detail");
    }

    public static BaseRequest GET_BOOK_DOWNLOAD_KEY() {
        return new ApiRequest("/get_book_download_key");
    }

    public static BaseRequest GET_BOOK_FREE() {
        return new ApiRequest("/get_book_free");
    }

    public static BaseRequest GET_BOOK_INFOS() {
        return new ApiRequest("/get_book_infos");
    }

    public static BaseRequest GET_BOOK_JS() {
        return new ApiRequest("/get_book_js");
    }

    public static BaseRequest GET_BOOK_PROGRESS_LIST() {
        return new ApiRequest("/get_book_progress_list");
    }

    public static BaseRequest GET_BOOK_SHELF_TAG() {
        return new ApiRequest("/get_book_shelf_tag");
    }

    public static BaseRequest GET_BOOK_TAIL_RECOMMEND() {
        return new ApiRequest("/get_book_tail_recommend");
    }

    public static BaseRequest GET_BOOK_TAIL_RECOMMEND_MORE() {
        return new ApiRequest("/get_book_tail_recommend_more");
    }

    public static BaseRequest GET_BUILT_IN_BOOK() {
        return new ApiRequest("/get_built_in_book");
    }

    public static BaseRequest GET_CATEGORY() {
        return new ApiRequest("/get_category");
    }

    public static BaseRequest GET_CHAPTER_DISCUSS() {
        return new ApiRequest("/get_chapter_discuss");
    }

    public static BaseRequest GET_CHAPTER_DISCUSS_COUNT() {
        return new ApiRequest("/get_chapter_discuss_count");
    }

    public static BaseRequest GET_CHAPTER_DISCUSS_REPLY() {
        return new ApiRequest("/get_chapter_discuss_reply");
    }

    public static BaseRequest GET_CHAPTER_PRE_VIEW() {
        return new ApiRequest("/get_chapter_pre_view");
    }

    public static BaseRequest GET_COLLECTED_BOOK() {
        return new ApiRequest("/get_collected_book");
    }

    public static BaseRequest GET_COMMUNITY_HP_POST() {
        return new ApiRequest("/get_community_hp_post");
    }

    public static BaseRequest GET_COMMUNITY_HP_TOP() {
        return new ApiRequest("/get_community_hp_top");
    }

    public static BaseRequest GET_CONTACT_INF() {
        return new ApiRequest("/get_contact_inf");
    }

    public static BaseRequest GET_CONTENT_ADVERT_SELF() {
        return new ApiRequest("/get_content_advert_self");
    }

    public static BaseRequest GET_DIALOG_ACTIVITY() {
        return new ApiRequest("/get_dialog_activity");
    }

    public static BaseRequest GET_FONT_LIST() {
        return new ApiRequest("/get_font_list");
    }

    public static BaseRequest GET_FOUND_CONFIGS() {
        return new ApiRequest("/get_found_configs");
    }

    public static BaseRequest GET_FRIENDS_BY_IDS() {
        return new ApiRequest("/get_friends_by_ids");
    }

    public static BaseRequest GET_FRIEND_STATUS() {
        return new ApiRequest("/get_friend_status");
    }

    public static BaseRequest GET_GLOBAL_SERVER_CONFIG() {
        return new ApiRequest("/get_global_server_config");
    }

    public static BaseRequest GET_GOLD_BEAN() {
        return new ApiRequest("/get_gold_bean");
    }

    public static BaseRequest GET_GOLD_BEAN_SHARE_URL() {
        return new ApiRequest("/get_gold_bean_share_url");
    }

    public static BaseRequest GET_HOBBY_RECOMMEND_BOOKS() {
        return new ApiRequest("/get_hobby_recommend_books");
    }

    public static BaseRequest GET_HOME_TIME_BOOKS() {
        return new ApiRequest("/get_home_time_books");
    }

    public static BaseRequest GET_IRC_GENERAL_INFO() {
        return new ApiRequest("/get_irc_general_info");
    }

    public static BaseRequest GET_JINGXUAN_TAG_INFO() {
        return new ApiRequest("/get_jingxuan_tag_info");
    }

    public static BaseRequest GET_JINGXUAN_TAG_INFO_BY_FREE() {
        return new ApiRequest("/get_jingxuan_tag_info_by_free");
    }

    /**
     * Differs from GET_JINGXUAN_TAG_INFO only by the _s suffix, and from the next method by _2.
     * All three are separate paths.
     */
    public static BaseRequest GET_JINGXUAN_TAG_INFO_S() {
        return new ApiRequest("/get_jingxuan_tag_info_s");
    }

    public static BaseRequest GET_JINGXUAN_TAG_INFO_S_2() {
        return new ApiRequest("/get_jingxuan_tag_info_s_2");
    }

    public static BaseRequest GET_LAST_UPDATE_CHAPTER_LIST() {
        return new ApiRequest("/get_last_update_chapter_list");
    }

    /**
     * This path and GET_MESSAGE_LIST_U's differ only in the last letter (_c versus _u).
     */
    public static BaseRequest GET_MESSAGE_LIST_C() {
        return new ApiRequest("/get_message_list_c");
    }

    public static BaseRequest GET_MESSAGE_LIST_U() {
        return new ApiRequest("/get_message_list_u");
    }

    public static BaseRequest GET_MONTH_PERFER() {
        return new ApiRequest("/get_month_perfer");
    }

    public static BaseRequest GET_MX_RECHARGE_LEVEL() {
        return new ApiRequest("/get_mx_recharge_level");
    }

    public static BaseRequest GET_NEW_RECOMMOND_BOOKS() {
        return new ApiRequest("/get_new_recommond_books");
    }

    public static BaseRequest GET_OPEN_SCREEN_INFO() {
        return new ApiRequest("/get_open_screen_info");
    }

    public static BaseRequest GET_PINT_EREST() {
        return new ApiRequest("/get_pint_erest");
    }

    public static BaseRequest GET_PREFERENTIAL_CARDS() {
        return new ApiRequest("/get_preferential_cards");
    }

    public static BaseRequest GET_PRIMARY_TITLE() {
        return new ApiRequest("/get_primary_title");
    }

    public static BaseRequest GET_RECHARGE_BANNER() {
        return new ApiRequest("/get_recharge_banner");
    }

    public static BaseRequest GET_RECHARGE_HELP() {
        return new ApiRequest("/get_recharge_help");
    }

    public static BaseRequest GET_RECOMMEND_HOT_WORDS() {
        return new ApiRequest("/get_recommend_hot_words");
    }

    public static BaseRequest GET_REC_BOOKS_BY_DATE() {
        return new ApiRequest("/get_rec_books_by_date");
    }

    public static BaseRequest GET_RICH_CONFIG_INFO() {
        return new ApiRequest("/get_rich_config_info");
    }

    public static BaseRequest GET_SEARCH_DEFAULT_WORDS() {
        return new ApiRequest("/get_search_default_words");
    }

    public static BaseRequest GET_SEARCH_FRIENDS() {
        return new ApiRequest("/get_search_friends");
    }

    public static BaseRequest GET_SEARCH_HOT_WORDS() {
        return new ApiRequest("/get_search_hot_words");
    }

    public static BaseRequest GET_SEARCH_LENOVO() {
        return new ApiRequest("/get_search_lenovo");
    }

    public static BaseRequest GET_SHARE_COPYWRITING() {
        return new ApiRequest("/get_share_copywriting");
    }

    public static BaseRequest GET_SHOW_ADVERT_CONFIGS() {
        return new ApiRequest("/get_show_advert_configs");
    }

    public static BaseRequest GET_SIGNRECOMMEND_ATIONS() {
        return new ApiRequest("/get_signrecommend_ations");
    }

    public static BaseRequest GET_SX_PASS_CODE() {
        return new ApiRequest("/get_sx_pass_code");
    }

    public static BaseRequest GET_TIME_EXCHANGE_COUPON() {
        return new ApiRequest("/get_time_exchange_coupon");
    }

    public static BaseRequest GET_TOKEN_FOR_UID() {
        return new ApiRequest("/get_token_for_uid");
    }

    public static BaseRequest GET_TOP_UPLOAD_BOOKS() {
        return new ApiRequest("/get_top_upload_books");
    }

    public static BaseRequest GET_TOP_UPLOAD_BOOKS_LIST() {
        return new ApiRequest("/get_top_upload_books_list");
    }

    public static BaseRequest GET_UPDATE_FLAG() {
        return new ApiRequest("/get_update_flag");
    }

    public static BaseRequest GET_UPLOAD_BOOK() {
        return new ApiRequest("/get_upload_book");
    }

    public static BaseRequest GET_USER_DYNAMICS() {
        return new ApiRequest("/get_user_dynamics");
    }

    public static BaseRequest GET_USER_FAV_CATES() {
        return new ApiRequest("/get_user_fav_cates");
    }

    public static BaseRequest GET_USER_HOME_PAGE() {
        return new ApiRequest("/get_user_home_page");
    }

    public static BaseRequest GET_USER_HOME_PAGE_EXTEND() {
        return new ApiRequest("/get_user_home_page_extend");
    }

    public static BaseRequest GET_USER_LOVE_BOOKS() {
        return new ApiRequest("/get_user_love_books");
    }

    public static BaseRequest GET_USER_WEEK_READ_TIMES() {
        return new ApiRequest("/get_user_week_read_times");
    }

    public static BaseRequest GET_VERIFY_CODE_POST() {
        return new ApiRequest("/get_verify_code_post");
    }

    public static BaseRequest GET_VIP_BOOKS_BY_CONDITIONS() {
        return new ApiRequest("/get_vip_books_by_conditions");
    }

    public static BaseRequest GET_VIP_ZONE_RANK_LIST() {
        return new ApiRequest("/get_vip_zone_rank_list");
    }

    public static BaseRequest GET_WECHAT_PUBLIC() {
        return new ApiRequest("/get_wechat_public");
    }

    /**
     * New entries keep the rule from the class comment: the method name in lower case, after a
     * slash. For example, GET_CARD_FEED gives "/get_card_feed". A path typed differently from the
     * name would still compile, but would no longer follow that rule.
     */
    public static BaseRequest GET_CARD_FEED() {
        return new ApiRequest("/get_card_feed");
    }

    public static BaseRequest GET_VIP_CATEGORIES() {
        return new ApiRequest("/get_vip_categories");
    }

    public static BaseRequest GET_VIP_BOOKS_BY_CATEGORY() {
        return new ApiRequest("/get_vip_books_by_category");
    }

    public static BaseRequest GET_WELFARE_CARDS() {
        return new ApiRequest("/get_welfare_cards");
    }

    public static BaseRequest GET_WELFARE_CONFIGS() {
        return new ApiRequest("/get_welfare_configs");
    }

    public static BaseRequest INVITATION_CONFIG() {
        return new ApiRequest("/invitation_config");
    }

    public static BaseRequest IS_RECEIVE() {
        return new ApiRequest("/is_receive");
    }

    public static BaseRequest IS_REMOVE_AD_BY_BOOK_ID() {
        return new ApiRequest("/is_remove_ad_by_book_id");
    }

    public static BaseRequest LOAD_ANNUAL_CARD() {
        return new ApiRequest("/load_annual_card");
    }

    public static BaseRequest LOAD_USER_DISCOUNT() {
        return new ApiRequest("/load_user_discount");
    }

    public static BaseRequest MARK_APPLY_MESSAGEFLAG() {
        return new ApiRequest("/mark_apply_messageflag");
    }

    public static BaseRequest MARK_INSTANT_MESSAGEFLAG() {
        return new ApiRequest("/mark_instant_messageflag");
    }

    public static BaseRequest POST_RECEIVE_LIN_QUE() {
        return new ApiRequest("/post_receive_lin_que");
    }

    public static BaseRequest PRAISE_DISCUSS() {
        return new ApiRequest("/praise_discuss");
    }

    public static BaseRequest RECEIVE_FIRST_RECHARGE_DISCOUNT() {
        return new ApiRequest("/receive_first_recharge_discount");
    }

    public static BaseRequest RECEIVE_GOLD_BEAN() {
        return new ApiRequest("/receive_gold_bean");
    }

    public static BaseRequest RECEIVE_REWARD() {
        return new ApiRequest("/receive_reward");
    }

    public static BaseRequest REMOVE_APPLY_MESSAGEFLAG() {
        return new ApiRequest("/remove_apply_messageflag");
    }

    public static BaseRequest REMOVE_FRIENDSHIP() {
        return new ApiRequest("/remove_friendship");
    }

    public static BaseRequest REMOVE_INSTANT_MESSAGEFLAG() {
        return new ApiRequest("/remove_instant_messageflag");
    }

    public static BaseRequest REWARD() {
        return new ApiRequest("/reward");
    }

    public static BaseRequest SEARCH_OTHER_UPLOAD_BOOK() {
        return new ApiRequest("/search_other_upload_book");
    }

    public static BaseRequest SEARCH_RECEIVE_FREE_BOOKS() {
        return new ApiRequest("/search_receive_free_books");
    }

    public static BaseRequest SEARCH_TAG_BOOKS() {
        return new ApiRequest("/search_tag_books");
    }

    public static BaseRequest SEND_SYS_MESSAGE() {
        return new ApiRequest("/send_sys_message");
    }

    public static BaseRequest SET_USER_FAV_CATES() {
        return new ApiRequest("/set_user_fav_cates");
    }

    public static BaseRequest SHARE_URL() {
        return new ApiRequest("/share_url");
    }

    public static BaseRequest SYNC_CLOUD_BOOKS() {
        return new ApiRequest("/sync_cloud_books");
    }

    public static BaseRequest TAKE_FIRST_GIFT() {
        return new ApiRequest("/take_first_gift");
    }

    public static BaseRequest TAKE_FIRST_RECHARGE() {
        return new ApiRequest("/take_first_recharge");
    }

    public static BaseRequest TAKE_NEW_USER_FREE() {
        return new ApiRequest("/take_new_user_free");
    }

    public static BaseRequest TAKE_READ_TIMES() {
        return new ApiRequest("/take_read_times");
    }

    public static BaseRequest UPDATE_DEVICE_TOKEN() {
        return new ApiRequest("/update_device_token");
    }

    public static BaseRequest UPDATE_PERF_ID() {
        return new ApiRequest("/update_perf_id");
    }

    /**
     * The path keeps the _2 suffix.
     */
    public static BaseRequest USER_LOGIN_2() {
        return new ApiRequest("/user_login_2");
    }

    public static BaseRequest WELFARE_REWARD() {
        return new ApiRequest("/welfare_reward");
    }
}
