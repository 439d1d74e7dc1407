/*
 * Holds only a JumpTarget land, which can be read but not set in code.
 */
package com.pelverix.model;

import java.io.Serializable;

public class CommunityEntrance implements Serializable {

    private static final long serialVersionUID = 1L;

    private JumpTarget land;

    public JumpTarget getLand() {
        return land;
    }
}
