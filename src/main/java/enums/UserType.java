package enums;

public class UserType {
}
