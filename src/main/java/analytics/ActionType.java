package analytics;

/**
 * PageTracker records name(), such as "view", not the numeric value.
 */
public enum ActionType {
    view(0), //页面
    click(1), //点击
    login(2), //上线
    purchase(3), //购买
    recharge(4),;//充值

    int value;

    ActionType(int value) {
        this.value = value;
    }
}
