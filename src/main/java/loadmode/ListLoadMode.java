package loadmode;

public class ListLoadMode {
}
