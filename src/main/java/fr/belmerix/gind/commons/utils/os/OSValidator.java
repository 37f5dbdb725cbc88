/*
 * Reports whether the os.name property contains "win", ignoring case.
 */
package fr.belmerix.gind.commons.utils.os;

public class OSValidator {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }
}
