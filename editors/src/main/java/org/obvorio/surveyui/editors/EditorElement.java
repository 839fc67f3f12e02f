/*
 * Wraps a LineTopComponent or LoopTopComponent for a node as one tab of a multi-view window. The
 * element passes its visual part, lookup and undo/redo on to that component and gives an empty
 * toolbar panel. Each time the tab is shown, it hands the component's root pane the transfer
 * handler of its outline view. The callback from the multi-view window is kept only to create its
 * default actions.
 */
package org.obvorio.surveyui.editors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.obvorio.surveyui.nodes.LineNode;
import org.obvorio.surveyui.nodes.LoopNode;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.openide.awt.UndoRedo;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.windows.TopComponent;

/**
 *
 * Multiview element used to edit data contained in line and loop nodes.
 *
 *
 */
public class EditorElement implements MultiViewElement
{

    private Node node;
    private transient TopComponent tc = null;
    private MultiViewElementCallback multiViewObserver;

    public EditorElement(Node node)
    {
        this.node = node;
        // Classes are compared exactly, so subclasses of LineNode or LoopNode, and any other node,
        // leave tc null.
        if (node.getClass().equals(LineNode.class))
        {
            tc = new LineTopComponent((LineNode) node);
        }
        else if (node.getClass().equals(LoopNode.class))
        {
            tc = new LoopTopComponent((LoopNode) node);
        }
    }

    @Override
    public JComponent getVisualRepresentation()
    {
         return tc;
    }

    @Override
    public JComponent getToolbarRepresentation()
    {
        return new JPanel();
    }

    public Action[] getActions()
    {
        // Until the multi-view window has supplied its callback the tab has no actions; after that
        // the window's default actions are returned.
        Action[] retValue = null;
        if (multiViewObserver != null)
        {
            retValue = multiViewObserver.createDefaultActions();
        }
        else
        {
            retValue = new Action[0];
        }

        return retValue;
    }

    @Override
    public Lookup getLookup()
    {
        // The multi-view window sees the wrapped component's lookup contents, and its undo/redo
        // below comes from the same component.
        return tc.getLookup();
    }

    @Override
    public void componentOpened()
    {
    }

    @Override
    public void componentClosed()
    {
    }

    @Override
    public void componentShowing()
    {
        // let the root pane use the outline view's transfer handler for drag and drop
        if (tc.getClass().equals(LoopTopComponent.class))
        {
            LoopTopComponent t = (LoopTopComponent)tc;
            JRootPane rp = t.getRootPane();
            OutlineView outlineView = t.getOutlineView();
            // the first showing comes before the window is in a root pane
            if (rp != null)
                rp.setTransferHandler(outlineView.getTransferHandler());
        }
        else if (tc.getClass().equals(LineTopComponent.class))
        {
            LineTopComponent t = (LineTopComponent)tc;
            JRootPane rp = t.getRootPane();
            OutlineView outlineView = t.getOutlineView();
            // the first showing comes before the window is in a root pane
            if (rp != null)
                rp.setTransferHandler(outlineView.getTransferHandler());
        }
    }

    @Override
    public void componentHidden()
    {
    }

    @Override
    public void componentActivated()
    {
    }

    @Override
    public void componentDeactivated()
    {
    }

    @Override
    public UndoRedo getUndoRedo()
    {
        return tc.getUndoRedo();
    }

    @Override
    public void setMultiViewCallback(MultiViewElementCallback callback)
    {
        this.multiViewObserver = callback;
    }

    @Override
    public CloseOperationState canCloseElement()
    {
        // canClose is called on the wrapped component but its answer is not used, so the element
        // always reports that it may close.
        tc.canClose();
        return CloseOperationState.STATE_OK;
    }
}
