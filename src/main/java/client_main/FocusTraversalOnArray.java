/*
 * Keeps a fixed focus order for the keyboard. indexOf finds a component by identity, and the index
 * of the next or previous component wraps around the array, so focus cycles with no end.
 */
package client_main;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Moves the focus through the given components in array order, wrapping at both ends.
 */
class FocusTraversalOnArray extends FocusTraversalPolicy {
    private final Component[] order;

    FocusTraversalOnArray(Component[] order) {
        this.order = order;
    }

    private int indexOf(Component component) {
        for (int i = 0; i < order.length; i++)
            if (order[i] == component) return i;
        return -1;
    }

    @Override
    public Component getComponentAfter(Container container, Component component) {
        // An unlisted component gives -1, so the next one is order[0]; after the last of 3
        // components, (2 + 1) % 3 = 0 wraps to the first.
        return order[(indexOf(component) + 1) % order.length];
    }

    @Override
    public Component getComponentBefore(Container container, Component component) {
        int index = indexOf(component);
        // Index 0 and an unlisted component (-1) both lead to order.length - 1, the last
        // component; index 2 gives order[1].
        return order[(index <= 0 ? order.length : index) - 1];
    }

    @Override
    public Component getFirstComponent(Container container) {
        return order[0];
    }

    @Override
    public Component getLastComponent(Container container) {
        return order[order.length - 1];
    }

    @Override
    public Component getDefaultComponent(Container container) {
        return order[0];
    }
}
