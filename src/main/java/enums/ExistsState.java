package enums;

/**
 * Whether the book is on the shelf.
 */
public enum ExistsState {
    unknow, exists, unexists
}
