/*
 * Serializable holder for one page-statistics event, filled through setters and turned into a
 * StatRecord by toStatRecord. The conversion needs actionType to name an ActionType constant and
 * pageName to be set; otherwise it returns null. Target, parent page and both parameter maps are
 * then copied into the record.
 */
package com.pelverix.common;

import commonutil.StringUtil;

import analytics.ActionType;
import analytics.StatRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionType;
    private String pageName;// page required
    private String target;
    /**
     * Pages the action came from; toStatRecord replaces a null or empty list with one holding
     * pageName, and that change stays on this object.
     */
    private List<String> pageFrom;
    private String parentPage;
    private Map<String, Object> pageParams;
    private Map<String, Object> actionParams;

    public PageAction() {
        super();
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getParentPage() {
        return parentPage;
    }

    public void setParentPage(String parentPage) {
        this.parentPage = parentPage;
    }

    public List<String> getPageFrom() {
        return pageFrom;
    }

    public void setPageFrom(List<String> pageFrom) {
        this.pageFrom = pageFrom;
    }

    public Map<String, Object> getActionParams() {
        return actionParams;
    }

    public void setActionParams(Map<String, Object> actionParams) {
        this.actionParams = actionParams;
    }

    public Map<String, Object> getPageParams() {
        return pageParams;
    }

    public void setPageParams(Map<String, Object> pageParams) {
        this.pageParams = pageParams;
    }

    public StatRecord toStatRecord() {
        StatRecord sr = StatRecord.getNewInstance();
        // Starts empty so that a null or unknown action type, which makes valueOf throw, ends in
        // the null return below.
        String actionType = "";

        try {
            actionType = ActionType.valueOf(this.actionType).name();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(StringUtil.isEmpty(actionType) || StringUtil.isEmpty(pageName))
            return null;
        if (pageFrom == null || pageFrom.size() == 0) {
            pageFrom = new ArrayList<>();
            pageFrom.add(pageName);
        }
        sr.setAction(actionType);
        sr.setPage(pageName);
        sr.setTarget(target);

        // Parent page is set only when non-empty and each parameter map only when non-null,
        // whereas the target above is set even when null.
        if(StringUtil.isNotEmpty(parentPage)) sr.setParentPage(parentPage);
        if (actionParams != null)
            sr.addParamForAction(actionParams);
        if (pageParams != null)
            sr.addParamForPage(pageParams);
        return sr;
    }

}
