// Stand-in for the ad SDK's (com.yq.adt) ad styles of the reader's page ads.
package com.yq.adt;

public class ADStyle {

    public static final int READER_PAGE_HORIZONTAL = 1;

    public static final int READER_PAGE_VERTICAL = 2;
}
