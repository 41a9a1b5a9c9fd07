package com.welvotra.dairyqueen.mydq.model.messageV2;

/**
 * A link attached to a message.
 */
public class Attachment {
    private String link;

    public String getLink() {
        return link;
    }
}
