package com.pelverix.model;

/**
 * 落地页配置: where a home block, post or navigation item leads (see JumpTarget).
 */
public class LandConfig extends JumpTarget {

    private static final long serialVersionUID = 1L;
}
