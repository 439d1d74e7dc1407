package app.data;

public class Card {
}
