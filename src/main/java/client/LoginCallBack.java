package client;

/**
 * What a room window asks of the launcher when it closes.
 */
public interface LoginCallBack {
    public void enableConnectBtn();
    public void reLoadGameSetting();
    public void showWindow();
}
