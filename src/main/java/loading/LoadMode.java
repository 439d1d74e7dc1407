package loading;

/**
 * Where the ids of bought chapters are read from.
 */
public enum LoadMode {
    load_by_auto, load_by_file, load_by_server
}
