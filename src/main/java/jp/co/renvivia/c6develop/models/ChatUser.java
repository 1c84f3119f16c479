/*
 * Holds a chat participant's id, name, avatar and online flag, all fixed by the constructor. Only
 * id and avatar are exposed through ChatKit's User interface.
 */
package jp.co.renvivia.c6develop.models;

import com.stfalcon.chatkit.base.model.User;

/**
 * A participant of the contact chat: the customer or the shop.
 */
public class ChatUser implements User {
    private String id;
    private String name;
    private String avatar;
    private boolean online;

    public ChatUser(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
