/*
 * Serializable holder of an order id and HTML text, readable only through getters.
 */
package app.stats;

import java.io.Serializable;

public class OrderResult implements Serializable {

	private String orderId;
	private String html;

	
	public String getOrderId() {
		return orderId;
	}



	public String getHtml() {
		return html;
	}
	

	
	
	
	
}
