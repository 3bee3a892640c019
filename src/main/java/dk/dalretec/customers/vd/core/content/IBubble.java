/*
 * Declares one callback, checkBubbles, which takes no arguments and returns nothing.
 */
package dk.dalretec.customers.vd.core.content;

public interface IBubble {

    void checkBubbles();
}
