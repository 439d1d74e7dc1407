package booksource;

public class BookDetailSource {
}
