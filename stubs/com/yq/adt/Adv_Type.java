// Stand-in for the ad SDK's (com.yq.adt) ad sources: none, the app's own ads, GDT, Baidu and
// TouTiao, each with its platform number.
package com.yq.adt;

public enum Adv_Type {
    none(-1), self(1), gdt(2), bai_du(3), tt(4);

    private final int value;

    Adv_Type(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The source with this platform number; none for an unknown number. */
    public static Adv_Type intValueOf(int value) {
        for (Adv_Type t : values()) {
            if (t.value == value) return t;
        }
        return none;
    }
}
