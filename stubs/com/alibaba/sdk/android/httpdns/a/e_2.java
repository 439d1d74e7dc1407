// Stand-in for part of the Alibaba HTTPDNS SDK (com.alibaba.sdk.android.httpdns): one resolved host
// record that the app's b_2 keeps; the app reads none of its fields.
package com.alibaba.sdk.android.httpdns.a;

public class e_2 {
}
