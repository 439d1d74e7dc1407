package app.data;

public class InfoList {
}
