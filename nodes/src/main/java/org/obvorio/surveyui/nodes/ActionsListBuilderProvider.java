/*
 * Holds one shared ActionsListBuilder and passes requests from the nodes to it. It also builds a
 * properties action scoped to a single node. setProvider must be called before build or
 * defaultAction, because both read the static field without a null check.
 */
package org.obvorio.surveyui.nodes;

import javax.swing.Action;

import org.openide.actions.PropertiesAction;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public class ActionsListBuilderProvider {

    private static ActionsListBuilder provider;

    /**
     * Whatever builder was last set decides the list. InstrumentNode, InstrumentsNode and
     * GravityReadingNode all get their menus here.
     */
    public static Action[] build(Node node) {
        return provider.build(node);
    }

    /**
     * The cast requires the builder's defaultAction to return a SystemAction, or this throws
     * ClassCastException.
     */
    public static SystemAction defaultAction(Node node) {
        return (SystemAction) provider.defaultAction(node);
    }

    /** The properties action of the node alone, though its lookup holds its parents' nodes too. */
    public static Action propertiesAction(Node node) {
        return SystemAction.get(PropertiesAction.class).createContextAwareInstance(
                Lookups.singleton(node));
    }

    /**
     * This is synchronized, but the readers are not, so a builder set on one thread is not
     * guaranteed to be seen by build calls on another.
     */
    public static synchronized void setProvider(ActionsListBuilder builder) {
        provider = builder;
    }
}
