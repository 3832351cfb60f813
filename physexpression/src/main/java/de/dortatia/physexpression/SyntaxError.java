/*
 * Checked exception carrying only a message text.
 */
package de.dortatia.physexpression;

public class SyntaxError extends Exception {
    public SyntaxError(String message) {
        super(message);
    }
}
