/*
 * Stand-in for the console menu library io.bretty.console.view: a menu entry that runs an action.
 */
package io.bretty.console.view;

/**
 * Prints the running title if non-empty, then runs executeCustomAction.
 */
public abstract class ActionView extends AbstractView {

    public ActionView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public abstract void executeCustomAction();

    @Override
    public void display() {
        if (runningTitle != null && !runningTitle.isEmpty())
            System.out.println(runningTitle);
        executeCustomAction();
    }

    public void actionSuccessful() {
        System.out.println(viewConfig.actionSuccessfulMessage);
    }

    public void actionFailed() {
        System.out.println(viewConfig.actionFailedMessage);
    }
}
