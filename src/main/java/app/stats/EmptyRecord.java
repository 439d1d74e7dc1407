/*
 * Serializable type with no fields, only a no-argument constructor.
 */
package app.stats;

import java.io.Serializable;

public class EmptyRecord implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public EmptyRecord() {
		super();
	}
	
	
	
	
	
	
}
