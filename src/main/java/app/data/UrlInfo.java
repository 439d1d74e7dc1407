package app.data;

import java.io.Serializable;

public class UrlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String about;
    private String exchange;
    private String exchangeRecord;
    private String feedbackHomePage;
    private String feedbackPre;
    private String friend;
    private String invitation;
    private String weekendLucky;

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
