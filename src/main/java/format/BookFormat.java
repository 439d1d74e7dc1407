package format;

public class BookFormat {
}
