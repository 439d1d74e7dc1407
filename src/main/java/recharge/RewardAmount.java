package recharge;

/**
 * Mutable holder of a single public int reward value, which defaults to 0.
 */
public class RewardAmount
{
  public int reward;
}
