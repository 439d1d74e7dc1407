package app.data;

public class ConfigDetailBean {
}
