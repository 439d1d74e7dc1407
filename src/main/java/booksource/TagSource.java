package booksource;

public class TagSource {
}
