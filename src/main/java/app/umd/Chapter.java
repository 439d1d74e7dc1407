/*
 * Serializable record of one chapter: its title and a char offset and length into the book's
 * shared body text.
 */
package app.umd;

import java.io.Serializable;

public class Chapter implements Serializable {
    private static final long serialVersionUID = 1L;

    public int offset;

    public String title;

    public int length;

    public String label;

    public TextBody body;

    public boolean preamble = false;
    public boolean loaded = false;

}
