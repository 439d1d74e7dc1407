package enums;

public class SearchType {
}
