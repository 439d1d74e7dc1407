package enums;

public class HobbyTagEnum {
}
