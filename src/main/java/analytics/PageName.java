/*
 * Lists the page keys of the statistics as lowercase constants in ASCII order, so each constant's
 * name() is exactly the key that gets recorded.
 */
package analytics;

/**
 * Pages of the statistics; PageTracker records name().
 */
public enum PageName {
    /**
     * The spelling of each constant is the recorded key, so renaming one changes what the
     * statistics receive, and inserting or reordering constants shifts their ordinal() values.
     */
    background, batch_buy_dialog, bo_fang_lie_biao, book_feed_pool, exit_app, fa_xian, fen_lei,
    ge_ren_zhong_xin, ge_ren_zhu_ye, jin_ri_bi_du, jin_ri_bi_du_added_for_book_shelf, jin_xuan,
    kai_pin, launcher, login, main, mfyd_banner_advert, my_book_reading_record, page_self,
    pian_hao_xuan_zhe, pub_book_list, qi_dong_fang_shi, qian_dao, qian_dao_tui_jian, recharge,
    recharge_dialog, recharge_fragment, shequ, shou_suo, shou_suo_jie_guo, shou_suo_lian_xiang,
    shu_dan_xiang_qing, shu_jia, shu_ku, shu_wei_tui_jiang, si_ren_shu_ku, signle_buy,
    signle_buy_new, single_chat, sou_suo_pi_pei_shang_chuan_shu_lie_biao, tan_chuang,
    ting_shu_bo_fang, tui_song, vip_open, vip_shu_ku, vip_zhu_ye, widget, wo_de_jin_dou,
    xiao_xi_zhong_xin, xin_shou_ren_wu, yu_du, yue_du_xi_hao, yun_shu_jia_fen_lei,
    zhao_shu_shen_qi, zuo_zhe_zhu_ye
}
