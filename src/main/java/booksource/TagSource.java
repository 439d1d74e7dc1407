package booksource;

import java.io.Serializable;

/**
 * The source of a card's own list (its 更多): the card's id.
 */
public class TagSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public TagSource(String cardId) {
        this.id = cardId;
    }

    public String getId() {
        return id;
    }
}
