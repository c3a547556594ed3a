/*
 * Single-method interface whose implementers act in a no-argument update().
 */
package dk.evvabex.protractor.interfaces;

public interface Update {

    void update();
}
