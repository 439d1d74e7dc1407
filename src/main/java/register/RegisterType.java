package register;

public class RegisterType {
}
