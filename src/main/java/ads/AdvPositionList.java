/*
 * Holds the candidate ad positions for one placement and picks one at random in proportion to its
 * weight. addAdvPos filters out invalid entries and duplicate ad ids, getAdvPosList hands out a
 * weight-sorted copy, and calc sums the weights and walks the cumulative total to choose an entry
 * and its Adv_Type. AdvResult carries the outcome back to callers.
 */
package ads;

import com.pelverix.adt.SortAdvPosByPri;
import com.pelverix.adt.SortAdvPosByWeightDesc;
import com.yq.adt.Adv_Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * 各个广告位的广告列表实体
 */
public class AdvPositionList implements Serializable{
    private static final long serialVersionUID = 1L;
    private List<AdvPosition> apLst;

    /**
     * Returns null rather than an empty list when apLst is null or empty. Sorting a copy leaves
     * apLst in its insertion order.
     */
    public List<AdvPosition> getAdvPosList() {
        List<AdvPosition> lst = null;
        if (apLst != null && apLst.size() > 0) {
            lst = new ArrayList<AdvPosition>(apLst);
        }
        if (lst != null) {
            Collections.sort(lst, new SortAdvPosByWeightDesc());
        }
        return lst;
    }

    public List<AdvPosition> getApLst() {
        return apLst;
    }

    /**
     * Sorts the given list in place and returns that same instance, so lst must be non-null.
     */
    public static List<AdvPosition> sortLst(List<AdvPosition> lst) {
        Collections.sort(lst, new SortAdvPosByPri());
        return lst;
    }


    public AdvResult calc() {
        AdvResult advResult = new AdvResult();
        advResult.setAdv_type(Adv_Type.none);
        List<AdvPosition> list = getAdvPosList();
        if ((list == null) || (list.size() == 0)) {
            return advResult;
        }
        int total = 0;
        for (AdvPosition a : list) {
            total += a.getWeight();
        }
        // 按权重随机选取一个广告位
        int rd = (int) (Math.random() * total) + 1;
        int pre = 0;
        AdvPosition selectedAP = null;
        Adv_Type advType = Adv_Type.none;
        for (AdvPosition a : list) {
            pre += a.getWeight();
            if (pre >= rd) {
                // Enum valueOf requires adv_type_name to match an Adv_Type constant exactly. A
                // null name or an unknown name throws instead of returning a result.
                advType = Adv_Type.valueOf(a.getAdv_type_name());
                selectedAP = a;
                break;
            }
        }
        advResult.setAdvPos(selectedAP);
        advResult.setAdv_type(advType);
        return advResult;
    }

    /**
     * Ignores null entries, invalid entries, and entries whose adId equals an existing one
     * ignoring case. An accepted entry goes to index 0, so later additions come first in apLst.
     */
    public void addAdvPos(AdvPosition advPosition) {
        if (advPosition == null) {
            return;
        }
        if (!advPosition.isValid()) {
            return;
        }
        if (apLst == null) {
            apLst = new ArrayList<AdvPosition>();
        }
        boolean exists = false;
        if (apLst.size() > 0) {
            for (AdvPosition ap1 : apLst) {
                if (ap1.getAdId().equalsIgnoreCase(advPosition.getAdId())) {
                    exists = true;
                    break;
                }
            }
        }
        if (exists == false) {
            apLst.add(0, advPosition);
        }

    }

    /**
     * An Adv_Type of none together with a null position means no entry was chosen.
     */
    public static class AdvResult {
        private Adv_Type adv_type;
        private AdvPosition advPos;

        public Adv_Type getAdv_type() {
            return adv_type;
        }

        public void setAdv_type(Adv_Type adv_type) {
            this.adv_type = adv_type;
        }

        public AdvPosition getAdvPos() {
            return advPos;
        }

        public void setAdvPos(AdvPosition advPos) {
            this.advPos = advPos;
        }

        public static AdvResult empty() {
            AdvResult result = new AdvResult();
            result.setAdv_type(Adv_Type.none);
            result.setAdvPos(null);
            return result;
        }
    }
}
