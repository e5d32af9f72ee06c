/*
 * Stand-in game library (Nim), the client package's example: the launcher finds a library by
 * this class and asks it for the game's name and version.
 */
package nim;

public class GameInfo {
    public static String getGameName() {
        return "Nim";
    }

    public static String getGameVersion() {
        return "1.0.0";
    }
}
