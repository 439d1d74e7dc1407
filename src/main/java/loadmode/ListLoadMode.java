package loadmode;

/**
 * Book lists of a user: the ones created and the ones collected.
 */
public enum ListLoadMode {
    create, favourited
}
