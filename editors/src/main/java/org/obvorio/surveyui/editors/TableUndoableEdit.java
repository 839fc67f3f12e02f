/*
 * Undo record for one text edit of an OutlineView cell, holding the text before and after the edit
 * and the cell's position. Undo and redo both replay a saved text through the cell's
 * FormatCellEditor and write the value it parses back to the table model.
 */
package org.obvorio.surveyui.editors;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.explorer.view.OutlineView;

class TableUndoableEdit extends AbstractUndoableEdit {

    String oldText;
    String newText;
    OutlineView view;
    int row;
    int col;

    public TableUndoableEdit(FormatCellEditor ed, OutlineView view) {

        this.view = view;
        // Read when the edit is recorded: the editor's stored text serves as before, and its text
        // field's current contents as after.
        oldText = ed.text;
        newText = ((JTextField) ed.component).getText();
        row = ed.row;
        col = ed.column;
    }

    @Override
    public void redo() throws CannotRedoException {
        FormatCellEditor ed =
                (FormatCellEditor) view.getOutline().getCellEditor(row, col);
        Component cc = ed.getTableCellEditorComponent(view.getOutline(),
                view.getOutline().getModel().getValueAt(row, col), true, row, col);
        if (cc.getClass().isAssignableFrom(JTextField.class)) {
            JTextField comp = ((JTextField) cc);
            comp.setText(newText);
            Object value = ed.getCellEditorValue();
            // A null editor value leaves the model unchanged, while the superclass still records
            // the redo.
            if (value != null) {
                view.getOutline().getModel().setValueAt(value, row, col);
            }
        }
        super.redo();
    }

    @Override
    public void undo() throws CannotUndoException {
        // The same replay as redo, using the text from before the edit.
        FormatCellEditor ed =
                (FormatCellEditor) view.getOutline().getCellEditor(row, col);
        Component cc = ed.getTableCellEditorComponent(view.getOutline(),
                view.getOutline().getModel().getValueAt(row, col), true, row, col);
        if (cc.getClass().isAssignableFrom(JTextField.class)) {
            JTextField comp = ((JTextField) cc);
            comp.setText(oldText);
            Object value = ed.getCellEditorValue();
            if (value != null) {
                view.getOutline().getModel().setValueAt(value, row, col);
            }
        }
        super.undo();
    }
}
