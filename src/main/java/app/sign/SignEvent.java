package app.sign;

public class SignEvent {
}
