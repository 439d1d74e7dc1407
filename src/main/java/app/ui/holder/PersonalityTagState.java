/*
 * Holds the id of the group a category tag belongs to, read when the tag picks its colours.
 */
package app.ui.holder;

public class PersonalityTagState {
    private String categoryId;

    public PersonalityTagState() {
    }

    public PersonalityTagState(String cid) {
        this.categoryId = cid;
    }
    public String getCategoryId() {
        return categoryId;
    }
}
