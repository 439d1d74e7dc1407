// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
package com.cq.lanniser.imui.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadAvatarImage(ImageView avatarImageView, String string);

    void loadImage(ImageView imageView, String string);

    void loadVideo(ImageView imageCover, String uri);
}
