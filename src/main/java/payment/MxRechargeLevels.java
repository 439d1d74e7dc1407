/*
 * Carries the recharge items on offer as one serializable object; getLevels hands back the held
 * list itself.
 */
package payment;

import recharge.RechargeItem;

import java.io.Serializable;
import java.util.List;

public class MxRechargeLevels implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<RechargeItem> levels;

    public List<RechargeItem> getLevels() {
        return levels;
    }
}
