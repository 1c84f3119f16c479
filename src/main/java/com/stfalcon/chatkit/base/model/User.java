package com.stfalcon.chatkit.base.model;

/**
 * Minimal user contract: an id string and an avatar url.
 */
public interface User {

    /**
     * Returns the user identifier.
     *
     * @return the user identifier
     */
    String getId();

    /**
     * Returns the user avatar url.
     *
     * @return the user avatar url
     */
    String getAvatar();

}
