// Stand-in for the ad SDK's (com.yq.adt) small ad drawn in the middle of a reader page.
package com.yq.adt;

import java.io.Serializable;

public class AdvertSmallItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private int drawStartY;

    private int height;

    public int getDrawStartY() {
        return drawStartY;
    }

    public int getHeight() {
        return height;
    }
}
