package enums;

/**
 * 购买方式: single chapter, batch, custom batch, whole book.
 */
public enum BuyType {
    signle_buy, batch_buy, custom_buy, zenben_buy
}
