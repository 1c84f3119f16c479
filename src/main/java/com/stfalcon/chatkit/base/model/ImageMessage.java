package com.stfalcon.chatkit.base.model;

public interface ImageMessage extends Message2 {
    interface ImageAttachment extends Message2 {
        /**
         * Returns the image url.
         *
         * @return the image url
         */
        String getImageUrl();
    }
}
