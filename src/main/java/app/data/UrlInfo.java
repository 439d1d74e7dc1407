package app.data;

public class UrlInfo {
}
