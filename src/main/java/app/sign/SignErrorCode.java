package app.sign;

public class SignErrorCode {
}
