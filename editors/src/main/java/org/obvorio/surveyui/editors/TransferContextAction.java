package org.obvorio.surveyui.editors;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Runs a TransferHandler copy or paste action on the table that has the focus. The platform's Copy
 * and Paste reach it through the window's action map with an event that does not come from the
 * table, so the event is sent on with the nearest component that carries the table's
 * OutlineViewTransferHandler as its source.
 */
public class TransferContextAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private final Action delegate;

    /** delegate is TransferHandler.getCopyAction() or getPasteAction(). */
    public TransferContextAction(Action delegate) {
        super((String) delegate.getValue(Action.NAME));
        this.delegate = delegate;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // The outline itself has the table's own handler; the outline view around it, or the
        // window's root pane, has the one that copies formatted cells.
        while (c != null && !(c instanceof JComponent
                && ((JComponent) c).getTransferHandler() instanceof OutlineViewTransferHandler)) {
            c = c.getParent();
        }
        if (c != null) {
            delegate.actionPerformed(new ActionEvent(c, e.getID(), e.getActionCommand(),
                    e.getWhen(), e.getModifiers()));
        }
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }
}
