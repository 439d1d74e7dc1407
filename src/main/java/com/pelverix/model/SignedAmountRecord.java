/*
 * One income or expense history entry with public fields. It turns the amount into a signed
 * display string according to type, where 0 is income and 1 is expense.
 */
package com.pelverix.model;

import android.text.TextUtils;

/**
 *  收支历史记录
 */
public class SignedAmountRecord {

    //时间
    public String createDate;

    //数量
    public int num;

    //名字
    public String name;

    //类型    0 收入      1 支出
    public int type;

    public String getNumInfo() {
        return addNumPrefix(String.valueOf(num));
    }

    public boolean isProfit() {
        return type == 0;
    }

    /**
     * String.valueOf on an int is never empty, so from getNumInfo the empty check never fires; num
     * 5 gives "+5" for type 0, "-5" for type 1, and any other type throws.
     */
    private String addNumPrefix(String numStr) {
        if (TextUtils.isEmpty(numStr)) return "";
        if (type == 0) {
            return "+" + numStr;
        } else if (type == 1) {
            return "-" + numStr;
        } else {
            throw new IllegalArgumentException("invalid type");
        }
    }
}
