package enums;

public class ExistsState {
}
