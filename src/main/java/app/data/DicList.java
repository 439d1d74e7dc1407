package app.data;

public class DicList {
}
