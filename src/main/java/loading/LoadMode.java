package loading;

public class LoadMode {
}
