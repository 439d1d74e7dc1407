/*
 * Serializable set of page address strings, each read-only through its getter, plus a static
 * helper that builds a token-checking community page address from a host and an id.
 */
package app.data;

import java.io.Serializable;

public class UrlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String about;
    private String exchange;
    private String exchangeRecord;
    private String feedbackHomePage;
    private String feedbackPre;
    private String followWX;
    private String friend;
    private String invitation;
    private String statementUrl;
    private String weekendLucky;

    /**
     * A community page address for one id, flagged so that the page checks the user's token
     * (which it asks the app for through the JS bridge).
     */
    public static String makeCheckTokenUrl(String host, String id) {
        // Plain concatenation with no separator added, so host must already end with whatever
        // joins it to the id: host "h/p/" and id "42" give "h/p/42?checkToken=1". An id that
        // already carries a query gets a second '?', and a null host or id becomes the text
        // "null".
        return host + id + "?checkToken=1";
    }

    public String getAbout() {
        return about;
    }

    public String getExchange() {
        return exchange;
    }

    public String getExchangeRecord() {
        return exchangeRecord;
    }

    public String getFeedbackHomePage() {
        return feedbackHomePage;
    }

    public String getFeedbackPre() {
        return feedbackPre;
    }

    public String getFollowWX() {
        return followWX;
    }

    public String getStatementUrl() {
        return statementUrl;
    }

    public String getFriend() {
        return friend;
    }

    public String getInvitation() {
        return invitation;
    }

    public String getWeekendLucky() {
        return weekendLucky;
    }
}
