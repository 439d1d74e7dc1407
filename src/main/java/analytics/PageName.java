package analytics;

public class PageName {
}
