/*
 * Gives an OutlineView copy and paste as tab-separated text. createTransferable walks the selected
 * rows and columns and collects each cell's text as its cell editor would show it. importData
 * writes pasted text back cell by cell from the selected cell, passing each field through that
 * cell's editor so the text is parsed before it reaches the model. Drops are refused, and COPY is
 * the only source action offered.
 */
package org.obvorio.surveyui.editors;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import org.openide.explorer.view.OutlineView;

class OutlineViewTransferHandler extends TransferHandler {
  
  private OutlineView view;
  
  public OutlineViewTransferHandler(OutlineView v) {
    view = v;
  }
  
  @Override
  public int getSourceActions(JComponent c) {
    return COPY;
  }
  
  @Override
  protected void exportDone(JComponent source, Transferable data, int action) {
  }
  

  @Override
  protected Transferable createTransferable(JComponent c) {
   // Columns are joined with tabs and every row ends with a newline; for example, 2 rows by 3
   // columns give "a\tb\tc\nd\te\tf\n".
   String s = "";
   int[] cols = view.getOutline().getSelectedColumns();
   int[] rows = view.getOutline().getSelectedRows();
   for(int i=0; i<rows.length; i++) {
     for(int j=0; j<cols.length; j++) {
       int col = cols[j];
       int row = rows[i];
       TableCellEditor ce = view.getOutline().getCellEditor(row, col);
       Object value = view.getOutline().getModel().getValueAt(row, col);
       // A null value or a non-text editor yields an empty field, but the tab is still added so
       // the columns stay aligned.
       if(value != null) {
         Component cc = ce.getTableCellEditorComponent(view.getOutline(), value, 
           true, row, col);
         // True for a JTextField and any subclass of it, e.g. a JFormattedTextField.
         if(cc instanceof JTextField) {
           JTextField comp = (JTextField)cc;
           s += comp.getText();
         }
       }    
       if(j<cols.length-1) s += "\t";
     }
     s += "\n";
   }
   return new StringSelection(s);
   
  }
  
  @Override
  public boolean canImport(TransferHandler.TransferSupport support) {
    if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        return false;
    }
    // Pasting needs an anchor cell; with no selected row or column the import is refused.
    if(view.getOutline().getSelectedRow() < 0 || view.getOutline().getSelectedColumn() < 0)
      return false;
    return true;
  }
  
  @Override
  public boolean importData(TransferHandler.TransferSupport info) {
    String data;

    if (!canImport(info)) {
        return false;
    }

    if (info.isDrop()) {
        return false;
    }

    try {
        data = (String)info.getTransferable()
                           .getTransferData(DataFlavor.stringFlavor);
    } catch (UnsupportedFlavorException ufe) {
        System.out.println("importData: unsupported data flavor");
        return false;
    } catch (IOException ieo) {
        System.out.println("importData: I/O exception");
        return false;
    }

    // split drops trailing empty strings, so the final newline written by createTransferable adds
    // no empty row.
    String[] rows = data.split("\n");
    view.getOutline().getModel();
    int row = view.getOutline().getSelectedRow();
    int column = view.getOutline().getSelectedColumn();
    // Pasted rows and columns past the table's edge are dropped; for example, with the anchor at
    // row 5, three pasted rows and six table rows, only row 5 is written.
    for(int i=row; i-row<rows.length && i < view.getOutline().getRowCount(); i++) {
      String[] cols = rows[i-row].split("\t");
      for(int j=column; j-column<cols.length && j < view.getOutline().getColumnCount(); j++) {
        TableCellEditor ce = view.getOutline().getCellEditor(i, j);
        // Cells whose editor refuses editing are skipped, but j still advances, so the following
        // pasted fields stay in their columns.
        if(ce.isCellEditable(null)) {
          Component cc = ce.getTableCellEditorComponent(view.getOutline(), 
              view.getOutline().getModel().getValueAt(i, j), 
              true, i, j);
          if(cc instanceof JTextField) {
            JTextField comp = (JTextField)cc;
            comp.setText(cols[j-column]);
            // The editor converts the typed text; a null result leaves the cell unchanged.
            Object value = ce.getCellEditorValue();
            if (value != null) {
              view.getOutline().setValueAt(value, i, j);
              ce.stopCellEditing();
            }
          }
        }
      }
    }
    return true;
  }
  
}
