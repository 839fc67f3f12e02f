/*
 * Edits a table cell whose value is a PropertySupport.Reflection property. One pattern serves as a
 * DecimalFormat for numbers and as a UTC SimpleDateFormat for dates and calendars; for booleans
 * and strings only the words CENTER or RIGHT inside it matter. getTableCellEditorComponent reads
 * the property, stores it with the table, row and column, and fills a text field or a check box.
 * getCellEditorValue then reads the edited component, converts the text back to the property's
 * current type and writes it to the property. The two calls must come in that order, since the
 * second relies on the fields set by the first.
 */
package org.obvorio.surveyui.editors;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import org.obvorio.license.Licenses;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.PropertySupport;
import org.openide.util.Exceptions;

/**
 * Table cell editor used to format data in table cells accordingly.
 *
 */
public class FormatCellEditor extends AbstractCellEditor
        implements TableCellEditor
{

    /**
     * Built once from pattern in the constructor and used both to format numbers for display and
     * to parse them back.
     */
    DecimalFormat df;
    JComponent component;
    String pattern;
    String text;
    Boolean isEditable;
    /**
     * The property being edited, kept between the component call and getCellEditorValue; it is
     * null when the cell value was null.
     */
    Object object;
    JTable table;
    int row;
    int column;

    public FormatCellEditor(String pattern, Boolean isEditable)
    {
        this.pattern = pattern;
        // Editing is allowed only when the caller asks for it and Licenses.isValid(1) also returns
        // true; the result is fixed for this editor's lifetime.
        this.isEditable = isEditable && Licenses.isValid(1);
        component = new JTextField();
        df = new DecimalFormat(pattern);
    }

    public FormatCellEditor(String pattern)
    {
        this(pattern, true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
    {
        String display = "";
        String tooltip = "";
        object = value;
        this.table = table;
        this.column = column;
        this.row = row;
        int align = SwingConstants.RIGHT;
        try
        {
            Object prop = null;
            if (value != null)
            {
                // The cell value must be a PropertySupport.Reflection. If reading it throws one of
                // the reflection exceptions caught below, display and tooltip stay empty.
                prop = ((PropertySupport.Reflection)value).getValue();
            }
            if (prop instanceof Double)
            {
                // With the pattern 0.00, a Double 3.14159 shows as 3.14 while the tooltip keeps
                // the full 3.14159.
                display = df.format((Double) prop);
                tooltip = "" + (Double) prop;
            }
            else if (prop instanceof Float)
            {
                display = df.format((Float) prop);
                tooltip = "" + (Float) prop;
            }
            else if (prop instanceof Long)
            {
                display = df.format((Long) prop);
                tooltip = "" + (Long) prop;
            }
            else if (prop instanceof Integer)
            {
                display = df.format((Integer) prop);
                tooltip = "" + (Integer) prop;
            }
            else if (prop instanceof Date)
            {
                Date date = (Date) prop;
                TimeZone zone = new SimpleTimeZone(0, "Etc/UTC");
                // Dates use the same pattern as a date pattern in UTC, so a pattern such as
                // yyyy-MM-dd shows the UTC day whatever the local zone is.
                DateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(zone);
                    display = dateFormat.format(date);
                    tooltip = date.toString();
                align = SwingConstants.CENTER;
            }
            else if (prop instanceof Calendar)
            {
                Date date = ((Calendar) prop).getTime();
                TimeZone zone = new SimpleTimeZone(0, "Etc/UTC");
                DateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(zone);
                    display = dateFormat.format(date);
                    tooltip = date.toString();
                align = SwingConstants.CENTER;
            }
            else if (prop instanceof Boolean)
            {
                Boolean checked = (Boolean) prop;
                if (checked)
                {
                    display = "X";
                    tooltip = "True";
                }
                else
                {
                    tooltip = "False";
                }
                // The pattern is searched for the words CENTER and RIGHT. CENTER wins if both
                // appear, and with neither the check box is left-aligned.
                if (pattern.contains("CENTER"))
                {
                    align = SwingConstants.CENTER;
                }
                else if (pattern.contains("RIGHT"))
                {
                    align = SwingConstants.RIGHT;
                }
                else
                {
                    align = SwingConstants.LEFT;
                }
                // Booleans are edited with a check box. It replaces component and is returned at
                // once, skipping the text field set-up below; the next other cell gets a text field
                // again.
                JCheckBox box = new JCheckBox();
                box.setSelected((Boolean)prop);
                box.setToolTipText(tooltip);
                box.setHorizontalAlignment(align);
                box.setEnabled(isEditable);
                component = box;
                return component;
            }
            else if (prop instanceof String)
            {
                display = (String) prop;
                tooltip = display;
                if (pattern.contains("CENTER"))
                {
                    align = SwingConstants.CENTER;
                }
                else if (pattern.contains("RIGHT"))
                {
                    align = SwingConstants.RIGHT;
                }
                else
                {
                    align = SwingConstants.LEFT;
                }
            }
            else
            {
                // A null property shows NULL with the tooltip Undefined.; any other unlisted type
                // shows its toString text.
                if (prop == null)
                {
                    display = "NULL";
                    tooltip = "Undefined.";
                }
                else
                {
                    display = prop.toString();
                    tooltip = display;
                }
                align = SwingConstants.LEFT;
            }
        }
        catch (InvocationTargetException ex)
        {
        }
        catch (IllegalAccessException ex)
        {
        }
        catch (IllegalArgumentException ex)
        {
        }
        // A check box left from an earlier boolean cell is replaced here, so every non-boolean
        // cell gets a text field whose whole text is selected for overtyping.
        if (!(component instanceof JTextField))
        {
            component = new JTextField();
        }
        ((JTextField)component).setText(display);
        ((JTextField)component).setToolTipText(tooltip);
        ((JTextField)component).setHorizontalAlignment(align);
        ((JTextField)component).selectAll();
        text = display;
        return component;
    }

    public Object getCellEditorValue()
    {
        Object value = null;
        String s = "";
        boolean b = false;
        Object prop = null;
        try
        {
            if (object != null)
            {
                // The property is read again so that its current type decides how the edited text
                // is converted.
                prop = ((PropertySupport.Reflection)object).getValue();
            }
            if (prop instanceof Boolean)
            {
                // This cast relies on getTableCellEditorComponent having made a check box for this
                // same property.
                b = ((JCheckBox)component).isSelected();
            }
            else
            {
                s = ((JTextField)component).getText();
            }
            {
            if (prop instanceof Double)
            {
                // Only Double and Float accept either ',' or '.' as the decimal separator; Long
                // and Integer parse the text as typed. df.parse() returns a Long when the text has
                // no fraction, otherwise a Double, so the number is turned into the property's type.
                value = df.parse(fixDelimiter(s)).doubleValue();
            }
            else if (prop instanceof Float)
            {
                value = df.parse(fixDelimiter(s)).floatValue();
            }
            else if (prop instanceof Long)
            {
                // Long and Integer take the text unchanged, and longValue or intValue drop any
                // fraction, so typing 12.7 stores 12.
                value = df.parse(s).longValue();
            }
            else if (prop instanceof Integer)
            {
                value = df.parse(s).intValue();
            }
            else if (prop instanceof Date)
            {
                TimeZone zone = new SimpleTimeZone(0, "Etc/UTC");
                DateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(zone);
                   // The text is parsed with the same UTC date pattern used for display; text that
                   // does not match throws ParseException.
                   value = dateFormat.parse(s);
            }
            else if (prop instanceof Calendar)
            {
                // The Calendar is changed in place and then written back to the property as the
                // same object.
                value = prop;
                TimeZone zone = new SimpleTimeZone(0, "Etc/UTC");
                DateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(zone);
                    ((Calendar)prop).setTime(dateFormat.parse(s));
            }
            else if (prop instanceof Boolean)
            {
                value = b;
            }
            else if (prop instanceof String)
            {
                value = s;
            }
            else
            {
                value = s;
            }
            }
            // Without a property the converted value is discarded, and the method ends by
            // returning the null object.
            if (object != null)
            {
                ((PropertySupport.Reflection)object).setValue(value);
                // set nicely formatted value
                return ((PropertySupport.Reflection)object).getValue();
            }
        }
        catch (ParseException ex)
        {
            // A parse failure shows an error dialog naming the old value and the column, and
            // returns null instead of a value.
            errorNotify(prop + " - illegal format for "
                    + table.getColumnName(column));
            return null;
        }
        catch (IllegalAccessException ex)
        {
            Exceptions.printStackTrace(ex);
        }
        catch (IllegalArgumentException ex)
        {
            Exceptions.printStackTrace(ex);
        }
        catch (InvocationTargetException ex)
        {
            Exceptions.printStackTrace(ex);
        }

        // After a reflection failure the property object itself is returned.
        return object;
    }

    @Override
    public boolean isCellEditable(EventObject e)
    {
        if (e == null)
        {
            return isEditable;
        }
        if (e.getClass().equals(MouseEvent.class))
        {
            MouseEvent evt = (MouseEvent)e;
            // A single left click only selects the cell. A double click, other buttons or
            // keystrokes start editing when editing is allowed.
            if (evt.getClickCount() == 1
                    && evt.getButton() == MouseEvent.BUTTON1)
            {
                return false;   // false for selection only
            }
        }
        return isEditable;
    }
    
    void errorNotify(String message)
    {
        NotifyDescriptor nd = new NotifyDescriptor.Message(message,
                NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(nd);
    }
    
    // let user use both ',' or '.' as decimal delimiter
    private String fixDelimiter(String s)
    {
        // The separator comes from the symbols of df, which follow the default locale because the
        // format was built from a pattern alone.
        char delimiter = df.getDecimalFormatSymbols().getDecimalSeparator();
        if (delimiter == '.')
        {
            // With a point separator, 3,5 becomes 3.5; with a comma separator, 3.5 becomes 3,5;
            // any other separator leaves the text unchanged.
            return s.replace(',', delimiter);
        }
        else if (delimiter == ',')
        {
            return s.replace('.', delimiter);
        }
        else
        {
            return s;
        }
    }
}
