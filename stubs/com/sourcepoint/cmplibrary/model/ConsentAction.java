// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary.model;

import com.sourcepoint.cmplibrary.model.exposed.ActionType;

public class ConsentAction {
    private final ActionType actionType;

    public ConsentAction(ActionType actionType) {
        this.actionType = actionType;
    }

    public ActionType getActionType() {
        return actionType;
    }
}
