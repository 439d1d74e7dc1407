package app.data;

public class TagBookList {
}
