package com.stfalcon.chatkit.base.model;

public interface ImageMessage extends Message {
    /**
     * The attachment is itself a Message, so it carries every Message member as well.
     */
    interface ImageAttachment extends Message {
        /**
         * Returns the image url.
         *
         * @return the image url
         */
        String getImageUrl();
    }
}
