/*
 * Opens the last selected node when its class is exactly InstrumentsNode, LineNode, LoopNode or
 * MapNode. The shared node field holds the last node seen by enable or performAction, so the name,
 * help context and bold popup text follow the most recent selection. The checks compare classes
 * with equals, so a subclass of any of these node types does not match and leaves the action
 * disabled.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.surveyui.nodes.InstrumentsNode;
import org.obvorio.surveyui.nodes.LineNode;
import org.obvorio.surveyui.nodes.LoopNode;
import org.obvorio.surveyui.nodes.MapNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

/**
 * Tries to open the selected node if it is a map node, line node, loop node, or InstrumentNode
 *
 */
public final class NodeOpenAction extends NodeAction {

    /**
     * Last node of the latest selection, written by enable and performAction; it stays null until
     * either runs, which getName and getHelpCtx check for.
     */
    Node node;

    /** Performs action on a node when used from the Explorer.
     */
    @Override
    protected void performAction(Node[] activatedNodes) {
        // Only the last node of a multi-node selection is opened; a node of any other class is
        // silently ignored.
        node = activatedNodes[activatedNodes.length-1];
        if (node.getClass().equals(InstrumentsNode.class)){
            ((InstrumentsNode)node).open();
        } else if (node.getClass().equals(LineNode.class)){
            ((LineNode)node).open();
        } else if (node.getClass().equals(LoopNode.class)){
            ((LoopNode)node).open();
        } else if (node.getClass().equals(MapNode.class)){
            ((MapNode)node).open();
        }
    }

    @Override
    public String getName() {
        // A ProjectNode gets its own label here, though enable returns false for it.
        if (node != null && node.getClass().equals(ProjectNode.class))
            return "Show project map";
        return "Open";
    }

    @Override
    public HelpCtx getHelpCtx() {
        if (node == null)
            return HelpCtx.DEFAULT_HELP;
        // Help ids are chosen by exact node class; an InstrumentsNode falls through to the default
        // help.
        if (node.getClass().equals(LineNode.class))
            return new HelpCtx("stationsProcessing");
        if (node.getClass().equals(LoopNode.class))
            return new HelpCtx("loopsProcessing");
        if (node.getClass().equals(MapNode.class))
            return new HelpCtx("maps");
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        if (activatedNodes == null) return false;
        if (activatedNodes.length == 0) return false;
        // The node is stored before it is tested, so the name and help context describe the
        // current selection even when this returns false.
        node = activatedNodes[activatedNodes.length-1];
        if (node.getClass().equals(MapNode.class))
            return true;
        if (node.getClass().equals(LineNode.class))
            return true;
        if (node.getClass().equals(LoopNode.class))
            return true;
        if (node.getClass().equals(InstrumentsNode.class))
            return true;

        return false;

    }

    @Override
    public JMenuItem getPopupPresenter() {
        JMenuItem presenter = getMenuPresenter();
        // Only an enabled item gets its name wrapped in HTML bold; a disabled one keeps the plain
        // menu text.
        if (isEnabled())
            presenter.setText("<html><b>"+getName()+"</b></html>");

        return presenter;
    }

}
