/*
 * A serializable type with no fields; it carries only its serialVersionUID.
 */
package ads;

import java.io.Serializable;

public class ShelfAdvItem implements Serializable {

    private static final long serialVersionUID = 1L;

}
