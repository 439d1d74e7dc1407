/*
 * Holds whether a recharge option is selected, read by VipRechargeHolder to choose its border.
 */
package app.ui.holder;

/**vip充值项的选中状态*/
public class VipRechargeState {

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }
}
