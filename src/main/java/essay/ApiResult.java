package essay;

public class ApiResult {
}
