package com.stfalcon.chatkit.base.model;

import java.util.Date;

/**
 * What the message list reads from one message; ChatMessage implements it with plain stored
 * fields.
 */
public interface Message {

    /**
     * Returns the message identifier.
     *
     * @return the message identifier
     */
    String getId();

    /**
     * Returns the message text.
     *
     * @return the message text
     */
    String getText();

    /**
     * Returns the message creation date.
     *
     * @return the message creation date
     */
    Date getCreatedAt();

    /**
     * Return the user who sent the message.
     *
     * @return the message user
     */
    User getUser();
}
