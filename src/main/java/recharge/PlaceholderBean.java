/*
 * Serializable marker type with no fields or behaviour beyond its serialVersionUID.
 */
package recharge;

import java.io.Serializable;

/***
 * 充值选项占位实体
 */
public class PlaceholderBean implements Serializable
{

	private static final long serialVersionUID = 1L;

}
