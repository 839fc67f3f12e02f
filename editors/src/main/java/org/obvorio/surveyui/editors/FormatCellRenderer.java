/*
 * Draws a table cell whose value is a PropertySupport.Reflection property as a text label,
 * formatted the same way FormatCellEditor formats it. The pattern serves as a DecimalFormat for
 * numbers and as a UTC SimpleDateFormat for dates and calendars. For booleans and strings it is
 * only an alignment hint through the words CENTER or RIGHT. One label instance is returned for
 * every cell, so each call resets its text, tooltip, alignment, colors and border before returning
 * it.
 */
package org.obvorio.surveyui.editors;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.obvorio.theme.Colors;
import org.openide.nodes.PropertySupport;

/**
 * Table cell renderer used to format data in table cells accordingly.
 *
 */
public class FormatCellRenderer extends JLabel
        implements TableCellRenderer
{

    DecimalFormat df;
    String pattern;
    /**
     * The second constructor replaces this with the chosen background, so the initializer value
     * matters only until then.
     */
    Color unselectedBackground
            = new Color(Colors.TABLE_WHITE_BACKGROUND.intValue());
    Color selectedRowBackground
            = new Color(Colors.TABLE_SELECTED_ROW_BACKGROUND.intValue());
    Color selectedRowText
            = new Color(Colors.TABLE_SELECTED_ROW_TEXT.intValue());

    public FormatCellRenderer(String pattern)
    {
        this(pattern, Colors.TABLE_WHITE_BACKGROUND.intValue());
    }

    public FormatCellRenderer(String pattern, int backgroundRgbColor)
    {
        super();
        // Only the unselected background can be chosen; the selected-row colors always come from
        // Colors.
        unselectedBackground = new Color(backgroundRgbColor);
        this.pattern = pattern;
        // df is built once from the pattern; a pattern that DecimalFormat rejects makes the
        // constructor throw IllegalArgumentException.
        df = new DecimalFormat(pattern);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
    {
       String display = "";
       String tooltip = "";
        int align = SwingConstants.RIGHT;
        // A null cell value leaves an empty, right-aligned label, and a reflection error while
        // reading the property also leaves it empty.
        if (value != null)
        {
            try
            {
                Object prop = ((PropertySupport.Reflection)value).getValue();
                if (prop instanceof Double)
                {
                    // Numbers get one space on each side so they do not touch the cell edges. With
                    // the pattern #,##0 and comma grouping, a Long 1234567 shows as 1,234,567
                    // between two spaces.
                    display = " " + df.format((Double)prop) + " ";
                    tooltip = "" + (Double)prop;
                }
                else if (prop instanceof Float)
                {
                    display = " " + df.format((Float)prop) + " ";
                    tooltip = "" + (Float)prop;
                }
                else if (prop instanceof Long)
                {
                    display = " " + df.format((Long)prop) + " ";
                    tooltip = "" + (Long)prop;
                }
                else if (prop instanceof Integer)
                {
                    display = " " + df.format((Integer)prop) + " ";
                    tooltip = "" + (Integer)prop;
                }
                else if (prop instanceof Date)
                {
                    Date date = (Date)prop;
                    TimeZone zone = new SimpleTimeZone(0, "Etc/UTC");
                    DateFormat dateFormat = new SimpleDateFormat(pattern);
                    dateFormat.setTimeZone(zone);
                    display = dateFormat.format(date);
                    tooltip = date.toString();
                    align = SwingConstants.CENTER;
                }
                else if (prop instanceof Calendar)
                {
                    Date date = ((Calendar)prop).getTime();
                    TimeZone zone = new SimpleTimeZone(0, "Etc/UTC");
                    DateFormat dateFormat = new SimpleDateFormat(pattern);
                    dateFormat.setTimeZone(zone);
                    display = dateFormat.format(date);
                    tooltip = date.toString();
                    align = SwingConstants.CENTER;
                }
                else if (prop instanceof Boolean)
                {
                    Boolean checked = (Boolean)prop;
                    if (checked)
                    {
                        // A true value is shown as X; false leaves the text empty, and only the
                        // tooltip says False.
                        display = "X";
                        tooltip = "True";
                    }
                    else
                    {
                        tooltip = "False";
                    }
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
                else if (prop instanceof String)
                {
                    display = (String)prop;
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
                    if (prop != null)
                    {
                      display = prop.toString();
                      tooltip = display;
                        align = SwingConstants.LEFT;
                    }
                    else
                    {
                        // A null property renders as N/A centered, whereas the editor shows NULL
                        // left-aligned.
                        display = "N/A"; //NOI18N
                        tooltip = "Undefined.";
                        align = SwingConstants.CENTER;
                    }
                }
            }
            catch (IllegalAccessException ex)
            {
            }
            catch (IllegalArgumentException ex)
            {
            }
            catch (InvocationTargetException ex)
            {
            }
        }
        setText(display);
        setToolTipText(tooltip);
        setHorizontalAlignment(align);
        // Selected but unfocused cells get the selected-row background with black text and no
        // border. The focused selected cell uses the selected-row text color and a black line
        // border. A focused cell that is not selected falls to the plain case.
        if (isSelected && !hasFocus)
        {
            setBackground(selectedRowBackground);
            setForeground(Color.black);
            setBorder(BorderFactory.createEmptyBorder());
        }
        else if (hasFocus && isSelected)
        {
            setBackground(selectedRowBackground);
            setForeground(selectedRowText);
            setBorder(BorderFactory.createLineBorder(Color.black));
        }
        else
        {
            // unselectedBackground is the color passed to the constructor, or the table white from
            // Colors by default.
            setBackground(unselectedBackground);        
            setForeground(Color.black);
            setBorder(BorderFactory.createEmptyBorder());
        }
        // A JLabel is transparent by default, so without this call the background colors set above
        // would not be painted.
        setOpaque(true);
        return this;
    }
}
