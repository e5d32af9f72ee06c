/*
 * Stand-in for the console menu library io.bretty.console.view: the messages a view prints.
 */
package io.bretty.console.view;

/**
 * The messages a view prints, set only through Builder, with "Done." and "Failed." by default.
 */
public class ViewConfig {
    final String actionSuccessfulMessage;
    final String actionFailedMessage;
    final String quitMenuName;

    private ViewConfig(Builder builder) {
        this.actionSuccessfulMessage = builder.actionSuccessfulMessage;
        this.actionFailedMessage = builder.actionFailedMessage;
        this.quitMenuName = builder.quitMenuName;
    }

    public static class Builder {
        private String actionSuccessfulMessage = "Done.";
        private String actionFailedMessage = "Failed.";
        private String quitMenuName = null;

        public Builder setActionSuccessfulMessage(String message) {
            this.actionSuccessfulMessage = message;
            return this;
        }

        public Builder setQuitMenuName(String name) {
            this.quitMenuName = name;
            return this;
        }

        public ViewConfig build() {
            return new ViewConfig(this);
        }
    }
}
