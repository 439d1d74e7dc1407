package essay;

public class EssayRequest {
}
