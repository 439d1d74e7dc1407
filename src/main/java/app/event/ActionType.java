package app.event;

/**
 * User behaviours reported with a book id through TaskRunner.reportEvent.
 */
public enum ActionType {
    View, Rec_click, Search_click, Cart, Buy, Collect, Read
}
