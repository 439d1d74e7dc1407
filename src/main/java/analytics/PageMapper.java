package analytics;

public class PageMapper {
}
