package recharge;

public class RewardData {
}
