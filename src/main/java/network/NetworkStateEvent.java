package network;

public class NetworkStateEvent {
}
