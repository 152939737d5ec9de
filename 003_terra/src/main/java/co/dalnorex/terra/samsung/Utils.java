/*
 * Declares an empty public class with no members.
 */
package co.dalnorex.terra.samsung;

public class Utils {
}
