/*
 * Stand-in for the console menu library io.bretty.console.view: a numbered menu read from
 * standard input. The last entry goes back to the parent menu (at the root it quits); input that
 * is not one of the numbers is asked again.
 */
package io.bretty.console.view;

import java.util.ArrayList;
import java.util.List;

public class MenuView extends AbstractView {
    protected List<AbstractView> menuItems = new ArrayList<>();

    public MenuView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public void addMenuItem(AbstractView view) {
        view.parentView = this;
        menuItems.add(view);
    }

    public void removeMenuItem(AbstractView view) {
        menuItems.remove(view);
    }

    public List<AbstractView> getMenuItems() {
        return menuItems;
    }

    @Override
    public void display() {
        while (true) {
            String quitName = viewConfig.quitMenuName != null ? viewConfig.quitMenuName
                    : (parentView == null ? "Quit" : "Back");
            System.out.println();
            System.out.println(runningTitle);
            for (int i = 0; i < menuItems.size(); i++)
                System.out.printf("%d) %s%n", i + 1, menuItems.get(i).getNameInParentMenu());
            System.out.printf("%d) %s%n", menuItems.size() + 1, quitName);

            int choice = -1;
            while (choice < 1 || choice > menuItems.size() + 1) {
                System.out.printf("Please choose (1 - %d): ", menuItems.size() + 1);
                String line = readLine();
                if (line == null) {
                    goBack();
                    return;
                }
                try {
                    choice = Integer.parseInt(line);
                } catch (NumberFormatException e) {
                    choice = -1;
                }
            }
            if (choice == menuItems.size() + 1) {
                goBack();
                return;
            }
            menuItems.get(choice - 1).display();
        }
    }
}
