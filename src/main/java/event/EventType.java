package event;

public class EventType {
}
