package app.data;

public class MessageList2 {
}
