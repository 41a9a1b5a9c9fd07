/*
 * Mutable inbox message record with a plain getter and setter per field and no checks. It carries
 * two identifiers: a numeric id and a string messageId. Every field is a boxed type, a String or a
 * Date, so each reads as null until set.
 */
package com.welvotra.dairyqueen.mydq.model.message;

import java.util.Date;

/**
 * An inbox message, kept in the local database.
 */
public class Message {
    private Long id;
    private Long userId;
    private String messageId;
    private String text;
    private String attachment;
    /**
     * Date is mutable, and the getter and setter pass the same object in and out.
     */
    private Date received;
    /**
     * Boxed, so it may be null as well as true or false. isUnread returns it unchanged, and
     * unboxing a null result into a boolean throws NullPointerException.
     */
    private Boolean unread;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date received) {
        this.received = received;
    }

    public Boolean isUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }
}
