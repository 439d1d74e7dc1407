// Stand-in for part of the Alibaba HTTPDNS SDK (com.alibaba.sdk.android.httpdns): keeps host records
// in memory for this process.
package com.alibaba.sdk.android.httpdns.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class a_2 implements f_2 {

    private final List<e_2> records = new ArrayList<e_2>();

    a_2(Context context) {
    }

    @Override
    public synchronized List<e_2> a() {
        return new ArrayList<e_2>(records);
    }

    @Override
    public synchronized void a(e_2 record) {
        records.remove(record);
        records.add(record);
    }

    @Override
    public synchronized void b(e_2 record) {
        records.remove(record);
    }
}
