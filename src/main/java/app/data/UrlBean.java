package app.data;

public class UrlBean {
}
