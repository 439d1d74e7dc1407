/*
 * Adds nothing to ItemStat beyond its own serialVersionUID.
 */
package com.pelverix.model;

/**
 * 统计来源:列表项带给点击回调的ItemStat,列表和回调以这个名字使用
 */
public class SendStat extends ItemStat {

    private static final long serialVersionUID = 1L;
}
