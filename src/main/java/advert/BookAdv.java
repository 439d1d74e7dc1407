package advert;

public class BookAdv {
}
