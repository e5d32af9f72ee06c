/*
 * Carries a category and a message for client failures; callers throw it with a Type from the enum
 * and read both back through the getters. It extends Throwable directly, not Exception, so it is
 * checked and must be declared, and a catch of Exception does not catch it.
 */
package client;

public class Warning extends Throwable{
    public enum Type {
        /* Search error */
        SEARCH_NO_FOUND,
        SEARCH_CONNECT_ERROR,
        SEARCH_FORMAT_ERROR,
        /* Game Server Error */
        SERVER_CONNECT_ERROR,
        SEARCH_SEND_ERROR,
        SEARCH_RECV_ERROR,
        SEARCH_COMMAND_NOT_SUPPORTED,
        /* File error */
        WRITE_FILE_ERROR,
        READ_FILE_ERROR,
        SEARCH_NO_RESPONSE,
        /* Server error */
        SERVER_SEND_ERROR,
        SERVER_RECV_ERROR,
        SERVER_ACTION_ERROR,
        SERVER_RECV_TIMEOUT,
        SERVER_DATA_FORMAT_ERROR,
        /* Web server error */
        WEBSERVER_CONNECT_ERROR,
        WEBSERVER_NO_FOUND,
        WEBSERVER_SEND_ERROR,
        WEBSERVER_PORT_USED,
        WEBSERVER_RECV_ERROR,
        WEBSERVER_RECV_TIMEOUT,
        /* Web Browser error */
        BROWSER_OPEN_ERROR,
        /* Game error */
        LOGIN_ERROR,
        ENTER_ROOM_ERROR,
        BOARD_FORMAT_ERROR,
        BOARD_FILE_EMPTY,
        SERVER_RECONNECT_FAILED,
    }

    private Type type;
    /**
     * Kept in its own field and not passed to Throwable, so getMessage returns null while getMess
     * returns this text.
     */
    private String message;

    public Warning(Type newType, String newMessage) {
        this.type = newType;
        this.message = newMessage;
    }

    /**
     * Leaves both fields null; setType must be called before toString, which calls name() on type.
     */
    public Warning() {
    }

/*===================================================
**                   setter and getter
**=================================================*/
    public void setType(Type newType) { this.type = newType; }
    public void setMess(String newMessage) { this.message = newMessage; }
    public Type getType() { return this.type; }
    public String getMess() { return this.message; }

    @Override
    public String toString() {
        // Example: new Warning(Type.LOGIN_ERROR, "bad") prints as Type: LOGIN_ERROR, Message: bad.
        return String.format("Type: %s, Message: %s", this.type.name(), this.message);
    }
}
