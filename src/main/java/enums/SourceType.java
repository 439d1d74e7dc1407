package enums;

public class SourceType {
}
