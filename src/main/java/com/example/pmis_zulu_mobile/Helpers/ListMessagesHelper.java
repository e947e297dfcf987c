/*
 * Holds the values for one notification row, given once through the constructor and read back
 * through getters. The values are kept exactly as passed, with no checks, so any of them may be
 * null.
 */
package com.example.pmis_zulu_mobile.Helpers;

/**
 * Row model for a notification card.
 */
public class ListMessagesHelper {
    /**
     * The fields are package-private and not final, so code in this package can still change them
     * after construction.
     */
    String MessageId, MessageTime, MessageType, MessageBody, MessageReadStatus;

    public ListMessagesHelper(String messageId, String messageTime, String messageType, String messageBody, String messageReadStatus) {
        MessageId = messageId;
        MessageTime = messageTime;
        MessageType = messageType;
        MessageBody = messageBody;
        MessageReadStatus = messageReadStatus;
    }

    public String getMessageId() {
        return MessageId;
    }

    public String getMessageTime() {
        return MessageTime;
    }

    public String getMessageType() {
        return MessageType;
    }

    public String getMessageBody() {
        return MessageBody;
    }

    public String getMessageReadStatus() {
        return MessageReadStatus;
    }
}
