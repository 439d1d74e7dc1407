package app.sign;

/**
 * Actions the sign-in views hand to their presenter.
 */
public enum SignEvent {
    EVENT_SIGNING, EVENT_OPEN_REPAIR, EVENT_DRAWER, EVENT_SHARE, EVENT_RELOAD_INFO, EVENT_JUMP_LOGIN, EVENT_REPAIR, EVENT_RECHARGE,
    EVENT_COUPON, EVENT_OPEN_VIP
}
