/*
 * A two-valued search kind, Collect or Create, with no fields.
 */
package enums;

public enum SearchType {
    Collect, Create
}
