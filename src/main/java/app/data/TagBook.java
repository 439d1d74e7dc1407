package app.data;

public class TagBook {
}
