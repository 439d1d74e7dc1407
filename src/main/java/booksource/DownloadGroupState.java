package booksource;

public class DownloadGroupState {
}
