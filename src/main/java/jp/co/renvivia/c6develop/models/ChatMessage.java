/*
 * Adapts a chat entry to ChatKit's Message interface. The four fields are set once in the
 * constructor and returned as they are, with the ChatUser handed out as ChatKit's User type.
 */
package jp.co.renvivia.c6develop.models;

import com.stfalcon.chatkit.base.model.Message;
import com.stfalcon.chatkit.base.model.User;

import java.util.Date;

/**
 * One message of the contact chat as the message list shows it.
 */
public class ChatMessage implements Message {
    private String id;
    private ChatUser user;
    private String text;
    private Date createdAt;

    public ChatMessage(String id, ChatUser user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }
}
