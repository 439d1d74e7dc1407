package analytics;

public class StatResponse {
}
