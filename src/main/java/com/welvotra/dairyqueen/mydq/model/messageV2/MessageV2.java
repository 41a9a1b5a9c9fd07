package com.welvotra.dairyqueen.mydq.model.messageV2;

import java.util.List;

/**
 * A message as the messaging platform sends it. The date reads like 2024-05-01T10:00:00-0500.
 */
public class MessageV2 {
    private String messageId;
    private String date;
    private String body;
    private List<Attachment> attachmentLinks;
    private String pushMessage;

    public String getMessageId() {
        return messageId;
    }

    public String getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }

    public List<Attachment> getAttachmentLinks() {
        return attachmentLinks;
    }

    public String getPushMessage() {
        return pushMessage;
    }
}
