package app.data;

public class IrcGeneralInfo {
}
