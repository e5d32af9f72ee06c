/*
 * Adapts the console library's ActionView so that a subclass gives its work as action(); choosing
 * the entry calls executeCustomAction, which only runs action().
 */
package client;

import io.bretty.console.view.ActionView;
import io.bretty.console.view.ViewConfig;

/**
 * A console menu entry that runs action() when chosen.
 */
public abstract class DynActionView extends ActionView {
    public DynActionView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public abstract void action();

    @Override
    public void executeCustomAction() {
        action();
    }
}
