package ads;

public class ShelfAdvItem {
}
