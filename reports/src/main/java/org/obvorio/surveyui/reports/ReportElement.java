/*
 * Wraps a ReportTopComponent for one node as an element of a multiview window. Its lookup is the
 * node's lookup, its only action is Save, and it always allows closing. Its lifecycle callbacks do
 * nothing, except activation, which requests activation of the wrapped component.
 */
package org.obvorio.surveyui.reports;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.openide.actions.SaveAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

class ReportElement implements MultiViewElement {

    private Node node;
    /**
     * Created once in the constructor, and the same component is returned by every
     * getVisualRepresentation call.
     */
    private transient TopComponent tc = null;

    public ReportElement(Node node) {
        this.node = node;
        tc = new ReportTopComponent(node);
    }

    @Override
    public JComponent getVisualRepresentation() {
        return tc;
    }

    @Override
    public JComponent getToolbarRepresentation() {
        // Each call returns a new empty panel as the toolbar.
        return new JPanel();
    }

    @Override
    public Action[] getActions() {
        return new Action[]{
                    SystemAction.get(SaveAction.class)
                };
    }

    @Override
    public Lookup getLookup() {
        return node.getLookup();
    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    @Override
    public void componentShowing() {
    }

    @Override
    public void componentHidden() {
    }

    @Override
    public void componentActivated() {
        // Activating this multiview element passes the activation on to the wrapped top component.
        tc.requestActive();
    }

    @Override
    public void componentDeactivated() {
    }

    @Override
    public UndoRedo getUndoRedo() {
        // A new undo manager is returned on each call, so no undo history is kept between calls.
        return new UndoRedo.Manager();
    }

    @Override
    public void setMultiViewCallback(MultiViewElementCallback callback) {
    }

    @Override
    public CloseOperationState canCloseElement() {
        return CloseOperationState.STATE_OK;
    }
}
