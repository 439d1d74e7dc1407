package app.data;

public class ScreenList {
}
