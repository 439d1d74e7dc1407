package app.data;

public class BookAccessInfo {
}
