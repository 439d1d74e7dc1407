package recharge;

import java.io.Serializable;

public class RewardData implements Serializable {

    private static final long serialVersionUID = 1L;

}
