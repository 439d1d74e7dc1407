package tracking;

public class SourceFrom {
}
