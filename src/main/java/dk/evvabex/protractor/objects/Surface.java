/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package dk.evvabex.protractor.objects;

public class Surface {


}
