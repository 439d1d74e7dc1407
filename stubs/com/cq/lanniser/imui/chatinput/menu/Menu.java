// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
// A menu names the input's buttons: "send" beside the text, and panels such as "emoji" and "gallery" below.
package com.cq.lanniser.imui.chatinput.menu;

import java.util.Arrays;
import java.util.List;

public class Menu {

    final List<String> right;
    final List<String> bottom;

    private Menu(List<String> right, List<String> bottom) {
        this.right = right;
        this.bottom = bottom;
    }

    public List<String> getRight() {
        return right;
    }

    public List<String> getBottom() {
        return bottom;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> right = Arrays.asList("send");
        private List<String> bottom = Arrays.asList("emoji", "gallery");

        /** Menus are always built from the given items here. */
        public Builder customize(boolean customize) {
            return this;
        }

        public Builder setRight(String... items) {
            right = Arrays.asList(items);
            return this;
        }

        public Builder setBottom(String... items) {
            bottom = Arrays.asList(items);
            return this;
        }

        public Menu build() {
            return new Menu(right, bottom);
        }
    }
}
