package client_main;

/**
 * Called by the List view's Download button.
 */
public interface DLCallback {
    public void updateLibrary(String gameType, String updateURL);
}
