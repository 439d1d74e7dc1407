package types;

public class BookEventType {
}
