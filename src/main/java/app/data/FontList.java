package app.data;

public class FontList {
}
