package commonutil;

/**
 * The name most callers use for {@link Http}.
 */
public class HttpClient extends Http {
}
