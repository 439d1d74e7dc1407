package recharge;

import java.io.Serializable;

/**
 * The reward of the channel task answer (see RewardAmount).
 */
public class RewardData extends RewardAmount implements Serializable {

    private static final long serialVersionUID = 1L;
}
