package app.data;

public class BookList {
}
