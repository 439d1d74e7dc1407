/*
 * Serializable holder for an integer recharge discount, valid only when it lies strictly between 0
 * and 10, that is from 1 to 9.
 */
package recharge;

import java.io.Serializable;

/***
 * 用户充值折扣信息实体
 */
public class Discount implements Serializable
{

  private static final long serialVersionUID = 1L;
  private int discount;

  public int getDiscount()
  {
    return this.discount;
  }

  public boolean isValid()
  {
    return (this.discount > 0) && (this.discount < 10);
  }
}
