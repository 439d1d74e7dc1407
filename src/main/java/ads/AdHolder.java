/*
 * Serializable wrapper that exposes a single SecondaryTitle value through a getter. No setter is
 * declared.
 */
package ads;

import com.pelverix.model.SecondaryTitle;

import java.io.Serializable;

public class AdHolder implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SecondaryTitle ad;
	
	public SecondaryTitle getAd()
	{
		return ad;
	}
}
