/*
 * Banner with two public fields, an image string and a LandInfo, and no accessors or serialization
 * support.
 */
package com.pelverix.model;

import app.bookmodel.LandInfo;

public class LandBanner {

    public String img;
    public LandInfo land;
}
