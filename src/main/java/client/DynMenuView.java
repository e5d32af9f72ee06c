package client;

import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

/**
 * A console menu whose entries are rebuilt by dynamic() each time it is shown.
 */
public abstract class DynMenuView extends MenuView {
    public DynMenuView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public abstract void dynamic();

    @Override
    public void display() {
        dynamic();
        super.display();
    }
}
