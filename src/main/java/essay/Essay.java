package essay;

public class Essay {
}
