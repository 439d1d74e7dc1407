package com.pelverix.model;

/**
 * 推送渠道开关: the push channels of this build as bits of PUSH_FLAG. The build's flag is 2, the
 * value that UserService and SelfCheckActivity report; 4 is the Huawei bit that LoginActivityNew
 * asks for. The other bit values are this class's own choice.
 */
public class ChannelSwitch {

    public static final int PUSH_UMENG = 2;
    public static final int PUSH_HUAWEI = 4;
    public static final int PUSH_XIAOMI = 8;
    public static final int PUSH_OPPO = 16;

    public static final int PUSH_FLAG = 2;

    public static boolean usePush(int flag) {
        return (PUSH_FLAG & flag) != 0;
    }

    public static boolean useUmeng() {
        return usePush(PUSH_UMENG);
    }

    public static boolean useXiaoMi() {
        return usePush(PUSH_XIAOMI);
    }

    public static boolean useOppo() {
        return usePush(PUSH_OPPO);
    }

    /**
     * The names of the channels in use, e.g. "umeng".
     */
    public static String getPushDescByPushFlag() {
        StringBuilder sb = new StringBuilder();
        String[] names = {"umeng", "huawei", "xiaomi", "oppo"};
        int[] flags = {PUSH_UMENG, PUSH_HUAWEI, PUSH_XIAOMI, PUSH_OPPO};
        for (int i = 0; i < flags.length; i++) {
            if (usePush(flags[i])) {
                sb.append(sb.length() > 0 ? "," : "").append(names[i]);
            }
        }
        return sb.toString();
    }
}
