package commonutil;

/**
 * Another name callers use for {@link Http}.
 */
public class HttpUtil extends Http {
}
