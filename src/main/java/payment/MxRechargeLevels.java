package payment;

public class MxRechargeLevels {
}
