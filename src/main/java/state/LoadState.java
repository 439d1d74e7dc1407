/*
 * The four states of a load: idle, in progress, succeeded (SUC) and failed.
 */
package state;

public enum LoadState {
    IDLE, LOADING, SUC, FAIL
}
