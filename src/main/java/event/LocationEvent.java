package event;

public class LocationEvent {
}
