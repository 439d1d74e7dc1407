package state;

public class LoadState {
}
