/*
 * Defines how a node's action list and default action are produced.
 */
package org.obvorio.surveyui.nodes;

import javax.swing.Action;

import org.openide.nodes.Node;

public interface ActionsListBuilder {

    public Action[] build(Node node);

    public Action defaultAction(Node node);
}
