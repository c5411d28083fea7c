/*
 * Stand-in for the Facebook SDK (not the real one): what a game request asks for
 * (message, recipients "to", action type, object id).
 */
package com.facebook.share.model;

/**
 * Holds a game request's four fields, which its Builder sets one by one; build() copies them as
 * set, unchecked, so any left unset stays null.
 */
public final class GameRequestContent {
    public enum ActionType { SEND, ASKFOR }

    private final String message;
    private final String to;
    private final ActionType actionType;
    private final String objectId;

    private GameRequestContent(Builder b) {
        message = b.message;
        to = b.to;
        actionType = b.actionType;
        objectId = b.objectId;
    }

    public String getMessage() { return message; }

    public String getTo() { return to; }

    public ActionType getActionType() { return actionType; }

    public String getObjectId() { return objectId; }

    public static final class Builder {
        private String message;
        private String to;
        private ActionType actionType;
        private String objectId;

        public Builder setMessage(String message) { this.message = message; return this; }

        public Builder setTo(String to) { this.to = to; return this; }

        public Builder setActionType(ActionType actionType) { this.actionType = actionType; return this; }

        public Builder setObjectId(String objectId) { this.objectId = objectId; return this; }

        public GameRequestContent build() { return new GameRequestContent(this); }
    }
}
