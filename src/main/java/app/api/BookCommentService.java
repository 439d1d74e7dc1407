package app.api;

/**
 * The client of the book comment endpoints that the app's injector provides; the comment calls
 * themselves stand in BookApi and UserService.
 */
public class BookCommentService extends ApiClient {
}
