/*
 * Stand-in for the console menu library io.bretty.console.view, which no registry serves.
 * Only the members the launcher calls. A view has a title shown while it runs, a name in its
 * parent's menu and a config with its messages.
 */
package io.bretty.console.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class AbstractView {
    protected String runningTitle;
    protected String nameInParentMenu;
    protected ViewConfig viewConfig;
    protected MenuView parentView;

    public AbstractView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        this.runningTitle = runningTitle;
        this.nameInParentMenu = nameInParentMenu;
        this.viewConfig = viewConfig;
    }

    public abstract void display();

    /** Called when the user leaves this view for its parent. */
    public void onBack() {
    }

    protected void goBack() {
        onBack();
    }

    public String getNameInParentMenu() {
        return nameInParentMenu;
    }

    public void setNameInParentMenu(String nameInParentMenu) {
        this.nameInParentMenu = nameInParentMenu;
    }

    /**
     * Reads one line from standard input byte by byte, so no more input is taken than the line,
     * and other readers of System.in still get the rest. Returns null at the end of input.
     */
    static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = System.in.read()) != -1 && b != '\n')
                if (b != '\r') line.write(b);
            if (b == -1 && line.size() == 0) return null;
        } catch (IOException e) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }
}
