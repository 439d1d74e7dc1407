/*
 * Groups a list of SearchCard, a CommunityEntrance and a list of ContentCard icons. The getters
 * return the stored references, which may be null.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class SearchConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SearchCard> cards;
    private CommunityEntrance communityEntrance;
    private List<ContentCard> icons;

    public List<SearchCard> getCards() {
        return cards;
    }

    public CommunityEntrance getCommunityEntrance() {
        return communityEntrance;
    }

    public List<ContentCard> getIcons() {
        return icons;
    }
}
