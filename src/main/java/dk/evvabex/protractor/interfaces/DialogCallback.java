/*
 * Empty marker interface that declares no methods for implementers.
 */
package dk.evvabex.protractor.interfaces;

public interface DialogCallback {
}
