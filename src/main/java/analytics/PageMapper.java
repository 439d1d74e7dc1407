package analytics;

/**
 * Turns an address (an activity's class name, or a key such as KEY_SEARCH_RESULT) into the page
 * key of the statistics: the simple class name, or the key itself.
 */
public class PageMapper {

    public static final String KEY_SEARCH_RESULT = "search_result";

    public static final String KEY_SEARCH_LENOVO = "search_lenovo";

    /**
     * "" for an empty address.
     */
    public static String getPage(String address) {
        if (address == null || address.trim().length() == 0) {
            return "";
        }
        return address.substring(address.lastIndexOf('.') + 1);
    }
}
