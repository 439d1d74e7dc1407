package booksource;

public class CollectedSource {
}
