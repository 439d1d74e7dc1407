// Stand-in for part of the Alibaba HTTPDNS SDK (com.alibaba.sdk.android.httpdns): the store of host records.
package com.alibaba.sdk.android.httpdns.a;

import java.util.List;

interface f_2 {

    /** All stored records. */
    List<e_2> a();

    /** Stores a record. */
    void a(e_2 record);

    /** Removes a record. */
    void b(e_2 record);
}
