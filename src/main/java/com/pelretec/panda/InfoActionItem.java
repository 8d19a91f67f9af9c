package com.pelretec.panda;

/**
 * A row of a links page or the More tab.
 */
public class InfoActionItem {
    public enum ActionType { URL, POWERED_BY, IMAGE_CREDIT_TITLE, IMAGE_CREDIT }

    public String title;
    public String link = "";
    public boolean highlight;
    public ActionType actionType = ActionType.URL;

    public ActionType getActionType() {
        return actionType;
    }
}
