/*
 * Eagerly created singleton with a private constructor, holding no state.
 */
package dk.evvabex.protractor.handlers;

public class ThumnailSaver {
    private static ThumnailSaver ourInstance = new ThumnailSaver();

    public static ThumnailSaver getInstance() {
        return ourInstance;
    }

    private ThumnailSaver() {
    }
}
