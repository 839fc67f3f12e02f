/*
 * Shows and edits the drawing settings of a station map layer inside the IDE's properties window:
 * whether station names and symbols are shown, the font size and color, and the symbol shape,
 * size, line color and fill color. setNode loads a layer node's MapLayerDef parameter map into the
 * controls, and it must run before the replot button is used. The replot handler writes the
 * controls back into that same map as strings and passes it to setParameters. The color, size and
 * shape handlers share the three color fields and the two size text fields with setNode and keep
 * the name and symbol previews up to date. ColorIcon and SymbolIcon draw the small images used as
 * button icons and as the symbol preview.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyui.nodes.MapLayerNode;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which displays station layer properties in Properties window
 *
 */
public class StationsLayerPropertiesComponent extends TopComponent {

    /**
     * Lazily created by getDefault, so every caller of getDefault edits the same panel.
     */
    private static StationsLayerPropertiesComponent instance = null;
    /**
     * Set only by setNode, and read by the replot handler to find the layer's MapLayerDef. It is
     * null until setNode runs.
     */
    private MapLayerNode layerNode;
    /**
     * The map returned by the layer's getParameters, filled in place by the replot handler and
     * then passed back to setParameters. It stays null until setNode runs, so replotting earlier
     * fails on the first put.
     */
    private FSPMap<String, String> parameters = null;
    /**
     * The starting values of the three colors match the fallbacks that setNode uses when the map
     * has no entry for them.
     */
    private Color fontColor = Color.BLACK;
    private Color foregroundColor = Color.BLACK;
    private Color backgroundColor = Color.GRAY;

    public StationsLayerPropertiesComponent() {
        initComponents();
    }

    /**
     * Docks the window into the mode named "properties" when the window manager has one. Without
     * that mode the window opens wherever the platform places it by default.
     */
    @Override
    public void open() {
        Mode propertiesMode = WindowManager.getDefault().findMode("properties");
        if (propertiesMode != null) {
            propertiesMode.dockInto(this);
        }
        super.open();
    }

    /**
     * Gets the shared instance, creating it on first use.
     */
    public static synchronized StationsLayerPropertiesComponent getDefault() {
        // The method is synchronized, so two threads that call it at the same time on first use
        // still get one instance.
        if (instance == null) {
            instance = new StationsLayerPropertiesComponent();
        }
        return instance;
    }

    /**
     * PERSISTENCE_NEVER keeps the window out of the saved window layout, so it is not restored in
     * a later session.
     */
    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_NEVER;
    }

    /**
     * Builds the two titled sections (station names and symbols) and the replot button, wires each
     * control to its handler, and lays them out with GroupLayout. Texts come from the class's
     * resource bundle, except the shape names, which are fixed.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        fontSizeItem = new JTextField();
        jLabel1 = new JLabel();
        showNamesItem = new JCheckBox();
        fontColorItem = new JButton();
        nameSample = new JLabel();
        jPanel2 = new JPanel();
        jLabel3 = new JLabel();
        symbolSizeItem = new JTextField();
        foregroundItem = new JButton();
        jLabel2 = new JLabel();
        backgroundItem = new JButton();
        showSymbolsItem = new JCheckBox();
        symbolShapeItem = new JComboBox<String>();
        symbolSampleItem = new JLabel();
        replotMapItem = new JButton();

        // The border title uses 13-point Tahoma in the system's text-highlight color. The symbols
        // panel below uses the same style.
        jPanel1.setBorder(BorderFactory.createTitledBorder(
                null,
                NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.jPanel1.border.title"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Tahoma", Font.PLAIN, 13),
                SystemColor.textHighlight));

        fontSizeItem.setHorizontalAlignment(SwingConstants.RIGHT);
        fontSizeItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.fontSizeItem.text")); // NOI18N
        // The name preview only changes when the size field loses focus, not on each keystroke.
        fontSizeItem.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fontSizeItemFocusLost(evt);
            }
        });

        jLabel1.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.jLabel1.text")); // NOI18N

        showNamesItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.showNamesItem.text")); // NOI18N
        // A ChangeListener fires on any button-model change, such as arming or rollover, and not
        // only on selection. The handler just re-reads isSelected, so these extra calls are
        // harmless.
        showNamesItem.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                showNamesItemStateChanged(evt);
            }
        });

        fontColorItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.fontColorItem.text")); // NOI18N
        fontColorItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fontColorItemActionPerformed(evt);
            }
        });

        nameSample.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.nameSample.text")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Two rows: the show-names checkbox, its label and a 60-pixel size field on the first,
        // then the name sample and a 161-pixel color button on the second. The stretchable gaps
        // absorb extra width.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(nameSample)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                .addComponent(fontColorItem, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(showNamesItem)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fontSizeItem, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap()));
        // Items on each row are aligned on their text baseline.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(showNamesItem)
                .addComponent(fontSizeItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fontColorItem)
                .addComponent(nameSample))
                .addContainerGap()));

        jPanel2.setBorder(BorderFactory.createTitledBorder(
                null,
                NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.jPanel2.border.title"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Tahoma", Font.PLAIN, 13),
                SystemColor.textHighlight));

        jLabel3.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.jLabel3.text")); // NOI18N

        symbolSizeItem.setHorizontalAlignment(SwingConstants.RIGHT);
        symbolSizeItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.symbolSizeItem.text")); // NOI18N
        // As with the font size, the symbol preview is rebuilt only when this field loses focus.
        symbolSizeItem.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                symbolSizeItemFocusLost(evt);
            }
        });

        foregroundItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.foregroundItem.text")); // NOI18N
        foregroundItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                foregroundItemActionPerformed(evt);
            }
        });

        jLabel2.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.jLabel2.text")); // NOI18N

        backgroundItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.backgroundItem.text")); // NOI18N
        backgroundItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                backgroundItemActionPerformed(evt);
            }
        });

        showSymbolsItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.showSymbolsItem.text")); // NOI18N
        showSymbolsItem.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                showSymbolsItemStateChanged(evt);
            }
        });

        // The order of these names fixes the shape index that is stored as "symbol" and drawn by
        // SymbolIcon: 0 circle, 1 cross, 2 square, 3 star, 4 triangle, 5 X-cross.
        symbolShapeItem.setModel(new DefaultComboBoxModel<String>(new String[]{"Circle", "Cross", "Square", "Star", "Triangle", "X-cross"}));
        symbolShapeItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                symbolShapeItemItemStateChanged(evt);
            }
        });

        symbolSampleItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.symbolSampleItem.text")); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Rows are the show-symbols checkbox with a 59-pixel size field, then the shape label with
        // a 143-pixel list, then the symbol sample on the left and the two color buttons stacked
        // on the right. The buttons share one width because their group is not resizable on its
        // own.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                .addComponent(showSymbolsItem)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(symbolSizeItem, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                .addComponent(symbolShapeItem, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE))))
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addComponent(symbolSampleItem)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 40, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(backgroundItem, GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE)
                .addComponent(foregroundItem, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 195, Short.MAX_VALUE)))).addContainerGap()));
        // The sample is pushed down 31 pixels and the buttons 13 pixels below the shape row, so
        // the sample sits roughly beside the pair of buttons.
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(showSymbolsItem)
                .addComponent(jLabel3)
                .addComponent(symbolSizeItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2)
                .addComponent(symbolShapeItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(13, 13, 13)
                .addComponent(foregroundItem)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(backgroundItem))
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(31, 31, 31)
                .addComponent(symbolSampleItem)))
                .addContainerGap()));

        replotMapItem.setText(NbBundle.getMessage(StationsLayerPropertiesComponent.class, "StationsLayerPropertiesComponent.replotMapItem.text")); // NOI18N
        replotMapItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                replotMapItemActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The two panels and the replot button all stretch to the window width. The button's
        // preferred width is 285.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(replotMapItem, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE))
                .addContainerGap()));
        // The panels and button keep their preferred heights, and the closing gap takes any extra
        // height, so the content stays at the top.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(replotMapItem)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Lets the user pick the symbol line color, starting from the current one. A cancelled dialog
     * returns null and leaves everything unchanged.
     */
    private void foregroundItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_foregroundItemActionPerformed
        Color col = JColorChooser.showDialog(this, "Select symbol line color",
                foregroundColor);
        if (col != null) {
            foregroundColor = col;
            // A 12x12 swatch of the new color becomes the button's icon.
            foregroundItem.setIcon(new ImageIcon(new ColorIcon(foregroundColor, 12)));
            // The preview is rebuilt with the current size text and shape. A non-integer size
            // skips only the preview update; the color is still kept.
            try {
                symbolSampleItem.setIcon(new ImageIcon(new SymbolIcon(foregroundColor,
                        backgroundColor,
                        Integer.parseInt(symbolSizeItem.getText()),
                        symbolShapeItem.getSelectedIndex())));
            } catch (NumberFormatException ex) {
                // The size field reported the invalid size when it lost the focus.
            }
        }
    }//GEN-LAST:event_foregroundItemActionPerformed

    /**
     * Copies the controls into the shared parameter map and pushes it to the layer's MapLayerDef.
     * Setting a visibility flag to false leaves the layer's other keys as they were.
     */
    private void replotMapItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_replotMapItemActionPerformed
        if (showNamesItem.isSelected()) {
            parameters.put("shownames", "true");
            try {
                int fsize = Integer.parseInt(fontSizeItem.getText());
                // Sizes must be at least 5. For "3" or "abc" an error is shown, and the map keeps
                // whatever "fontsize" entry it already had, but the other keys are still written
                // and setParameters still runs. The field accepts "12.5" as a preview size, but
                // here it is rejected because it is parsed as an integer.
                if (fsize > 4) {
                    parameters.put("fontsize", fontSizeItem.getText());
                } else {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid font size value.",
                            NotifyDescriptor.ERROR_MESSAGE));
                }
            } catch (NumberFormatException ex) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid font size value.",
                        NotifyDescriptor.ERROR_MESSAGE));

            }
            // Colors are stored as the decimal string of getRGB, alpha included. For example,
            // opaque black becomes "-16777216", which setNode reads back with Integer.parseInt.
            parameters.put("fontcolor", "" + fontColor.getRGB());
        } else {
            parameters.put("shownames", "false");
        }
        if (showSymbolsItem.isSelected()) {
            parameters.put("showsymbols", "true");
            // The stored symbol is the list index, not the shape name, so reordering the list
            // changes the meaning of saved values.
            parameters.put("symbol", "" + symbolShapeItem.getSelectedIndex());
            try {
                int symsize = Integer.parseInt(symbolSizeItem.getText());
                // Any positive integer is accepted as a symbol size. Zero, a negative number or a
                // non-number shows an error and keeps the earlier "symbolsize" entry.
                if (symsize > 0) {
                    parameters.put("symbolsize", symbolSizeItem.getText());
                } else {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid symbol size value.",
                            NotifyDescriptor.ERROR_MESSAGE));
                }
            } catch (NumberFormatException ex) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid symbol size value.",
                        NotifyDescriptor.ERROR_MESSAGE));
            }
            parameters.put("foregroundcolor", "" + foregroundColor.getRGB());
            parameters.put("backgroundcolor", "" + backgroundColor.getRGB());

        } else {
            parameters.put("showsymbols", "false");
        }
        // The layer node must offer a MapLayerDef in its lookup; setNode relies on the same
        // lookup.
        layerNode.getLookup().lookup(MapLayerDef.class).setParameters(parameters);
    }//GEN-LAST:event_replotMapItemActionPerformed

    /**
     * Enables the font size and color controls only while names are shown. Their values are kept
     * while they are disabled.
     */
    private void showNamesItemStateChanged(ChangeEvent evt) {//GEN-FIRST:event_showNamesItemStateChanged
        boolean showNames = showNamesItem.isSelected();
        fontSizeItem.setEnabled(showNames);
        fontColorItem.setEnabled(showNames);
    }//GEN-LAST:event_showNamesItemStateChanged

    /**
     * Changes only the preview and the stored color; the map is not updated until replot.
     */
    private void fontColorItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fontColorItemActionPerformed
        Color col = JColorChooser.showDialog(this, "Select station name font color",
                fontColor);
        if (col != null) {
            fontColor = col;
            fontColorItem.setIcon(new ImageIcon(new ColorIcon(fontColor, 12)));
            nameSample.setForeground(fontColor);
        }
    }//GEN-LAST:event_fontColorItemActionPerformed

    /**
     * The size text is parsed as a float, so "12.5" gives a 12.5-point sample. Non-numeric text
     * shows an error and leaves the sample's font as it was.
     */
    private void fontSizeItemFocusLost(FocusEvent evt) {//GEN-FIRST:event_fontSizeItemFocusLost
        try {
            nameSample.setFont(nameSample.getFont().deriveFont(Float.parseFloat(fontSizeItem.getText())));
        } catch (NumberFormatException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid font size value.",
                    NotifyDescriptor.ERROR_MESSAGE));

        }
    }//GEN-LAST:event_fontSizeItemFocusLost

    /**
     * Same flow as the line-color handler, but for the symbol fill color.
     */
    private void backgroundItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_backgroundItemActionPerformed
        Color col = JColorChooser.showDialog(this, "Select symbol fill color",
                backgroundColor);
        if (col != null) {
            backgroundColor = col;
            backgroundItem.setIcon(new ImageIcon(new ColorIcon(backgroundColor, 12)));
            try {
                symbolSampleItem.setIcon(new ImageIcon(new SymbolIcon(foregroundColor,
                        backgroundColor,
                        Integer.parseInt(symbolSizeItem.getText()),
                        symbolShapeItem.getSelectedIndex())));
            } catch (NumberFormatException ex) {
                // The size field reported the invalid size when it lost the focus.
            }
        }
    }//GEN-LAST:event_backgroundItemActionPerformed

    /**
     * Rebuilds the preview for a new size. Non-integer text shows an error. Zero or a negative
     * size is not checked here; in that case BufferedImage is built one pixel wide or smaller, and
     * it rejects sizes below one.
     */
    private void symbolSizeItemFocusLost(FocusEvent evt) {//GEN-FIRST:event_symbolSizeItemFocusLost
        try {
            symbolSampleItem.setIcon(new ImageIcon(new SymbolIcon(foregroundColor,
                    backgroundColor,
                    Integer.parseInt(symbolSizeItem.getText()),
                    symbolShapeItem.getSelectedIndex())));
        } catch (NumberFormatException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid symbol size value.",
                    NotifyDescriptor.ERROR_MESSAGE));
        }
    }//GEN-LAST:event_symbolSizeItemFocusLost

    /**
     * Disables or enables the four symbol controls together; their values are kept.
     */
    private void showSymbolsItemStateChanged(ChangeEvent evt) {//GEN-FIRST:event_showSymbolsItemStateChanged
        boolean showSymbols = showSymbolsItem.isSelected();
        symbolShapeItem.setEnabled(showSymbols);
        symbolSizeItem.setEnabled(showSymbols);
        foregroundItem.setEnabled(showSymbols);
        backgroundItem.setEnabled(showSymbols);
    }//GEN-LAST:event_showSymbolsItemStateChanged

    /**
     * This runs on both the deselect and the select event of each change, so the preview is built
     * twice. The second build, with the new index, is the one that stays.
     */
    private void symbolShapeItemItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_symbolShapeItemItemStateChanged
        try {
            symbolSampleItem.setIcon(new ImageIcon(new SymbolIcon(foregroundColor,
                    backgroundColor,
                    Integer.parseInt(symbolSizeItem.getText()),
                    symbolShapeItem.getSelectedIndex())));
        } catch (NumberFormatException ex) {
            // The size field reported the invalid size when it lost the focus, and setNode sets
            // the size after the shape.
        }
    }//GEN-LAST:event_symbolShapeItemItemStateChanged

    /**
     * Must run before the window is used for a node. It loads each setting from the layer's map
     * and falls back to the defaults when a key is missing: names and symbols shown, font size 12,
     * symbol size 5, circle, black text and line, gray fill.
     */
    void setNode(MapLayerNode node) {
        layerNode = node;
        // Gives the window the title "Layer <node display name> parameters".
        setName("Layer " + layerNode.getDisplayName() + " parameters");
        parameters = layerNode.getLookup().lookup(MapLayerDef.class).getParameters();
        // The enabled state is set here directly, because setSelected with an unchanged value
        // fires no change event and would leave the controls' enabled state as it was.
        if (parameters.containsKey("shownames")) {
            boolean showNames = Boolean.parseBoolean(parameters.get("shownames"));
            showNamesItem.setSelected(showNames);
            fontSizeItem.setEnabled(showNames);
            fontColorItem.setEnabled(showNames);
        } else {
            showNamesItem.setSelected(true);
            fontSizeItem.setEnabled(true);
            fontColorItem.setEnabled(true);
        }
        if (parameters.containsKey("fontsize")) {
            fontSizeItem.setText(parameters.get("fontsize"));
        } else {
            fontSizeItem.setText("12");
        }
        if (parameters.containsKey("fontcolor")) {
            // Integer.parseInt followed by new Color(int) restores the red, green and blue parts
            // and always makes the color opaque. A non-numeric stored value throws
            // NumberFormatException out of setNode.
            fontColor = new Color(Integer.parseInt(parameters.get("fontcolor")));
        } else {
            fontColor = Color.BLACK;
        }
        fontColorItem.setIcon(new ImageIcon(new ColorIcon(fontColor, 12)));
        nameSample.setForeground(fontColor);
        // A stored font size that is not a number throws here, after the name settings and before
        // any symbol setting has been loaded.
        nameSample.setFont(nameSample.getFont().deriveFont(Float.parseFloat(fontSizeItem.getText())));

        if (parameters.containsKey("showsymbols")) {
            boolean showSymbols = Boolean.parseBoolean(parameters.get("showsymbols"));
            showSymbolsItem.setSelected(showSymbols);
            symbolShapeItem.setEnabled(showSymbols);
            symbolSizeItem.setEnabled(showSymbols);
            foregroundItem.setEnabled(showSymbols);
            backgroundItem.setEnabled(showSymbols);
        } else {
            showSymbolsItem.setSelected(true);
            symbolShapeItem.setEnabled(true);
            symbolSizeItem.setEnabled(true);
            foregroundItem.setEnabled(true);
            backgroundItem.setEnabled(true);
        }
        // setSelectedIndex fires the shape listener while the size field still holds its earlier
        // text, so that preview can use the old size. A stored index outside 0 to 5 makes
        // setSelectedIndex throw IllegalArgumentException.
        if (parameters.containsKey("symbol")) {
            symbolShapeItem.setSelectedIndex(Integer.parseInt(parameters.get("symbol")));
        } else {
            symbolShapeItem.setSelectedIndex(0);
        }
        if (parameters.containsKey("symbolsize")) {
            symbolSizeItem.setText(parameters.get("symbolsize"));
        } else {
            symbolSizeItem.setText("5");
        }
        if (parameters.containsKey("foregroundcolor")) {
            foregroundColor = new Color(Integer.parseInt(parameters.get("foregroundcolor")));
        } else {
            foregroundColor = Color.BLACK;
        }
        foregroundItem.setIcon(new ImageIcon(new ColorIcon(foregroundColor, 12)));
        if (parameters.containsKey("backgroundcolor")) {
            backgroundColor = new Color(Integer.parseInt(parameters.get("backgroundcolor")));
        } else {
            backgroundColor = Color.GRAY;
        }
        backgroundItem.setIcon(new ImageIcon(new ColorIcon(backgroundColor, 12)));
        // This final build makes the preview match all loaded values. A non-integer stored symbol
        // size throws NumberFormatException here.
        symbolSampleItem.setIcon(new ImageIcon(new SymbolIcon(foregroundColor,
                backgroundColor,
                Integer.parseInt(symbolSizeItem.getText()),
                symbolShapeItem.getSelectedIndex())));
    }

    private JButton backgroundItem;
    private JButton fontColorItem;
    private JTextField fontSizeItem;
    private JButton foregroundItem;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JLabel nameSample;
    private JButton replotMapItem;
    private JCheckBox showNamesItem;
    private JCheckBox showSymbolsItem;
    private JLabel symbolSampleItem;
    /**
     * Declared without a type argument, although it is created as JComboBox<String>. Only
     * getSelectedIndex and setSelectedIndex are used on it.
     */
    private JComboBox symbolShapeItem;
    private JTextField symbolSizeItem;

    /**
     * A size x size image filled entirely with one color, used as the icon on the color buttons.
     */
    private class ColorIcon extends BufferedImage {

        ColorIcon(Color color, int size) {
            super(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {

                    // Each pixel gets the color's full ARGB value, so a translucent chosen color
                    // gives a translucent swatch.
                    setRGB(i, j, color.getRGB());
                }
            }
        }
    }

    /**
     * Draws the chosen shape, filled with the background color and outlined with the foreground
     * color. The outline is drawn over the fill, so it stays visible at the edges.
     */
    private class SymbolIcon extends BufferedImage {

        SymbolIcon(Color foreground, Color background, int size, int shape) {
            // The image is one pixel larger than size because outlines reach coordinate size. For
            // example, with size 5, drawRect(0, 0, 5, 5) touches columns and rows 0 to 5, which
            // are six pixels.
            super(size + 1, size + 1, BufferedImage.TYPE_INT_ARGB);
            // Clears the size x size area to fully transparent (ARGB 0). The extra last row and
            // column are not touched by this loop.
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    setRGB(i, j, 0);
                }
            }
            // Coordinates use integer division after multiplying, so they round down. For example,
            // with size 5, 3 * size / 6 is 15 / 6, which is 2.
            Graphics2D g = (Graphics2D) super.getGraphics();
            if (shape == 2) { // square
                g.setColor(background);
                g.fillRect(0, 0, size, size);
                g.setColor(foreground);
                g.drawRect(0, 0, size, size);
            } else if (shape == 3) { // star
                g.setColor(background);
                // Each star array lists 11 points, but only the first 10 are used; the 11th
                // repeats the first. With size 12 the points are (6,0) (8,4) (12,4) (8,6) (10,12)
                // (6,8) (2,12) (4,6) (0,4) (4,4).
                g.fillPolygon(
                        new int[]{3 * size / 6, 4 * size / 6, 6 * size / 6,
                            4 * size / 6, 5 * size / 6, 3 * size / 6,
                            1 * size / 6, 2 * size / 6, 0,
                            2 * size / 6, 3 * size / 6},
                        new int[]{0, 2 * size / 6, 2 * size / 6,
                            3 * size / 6, 6 * size / 6, 4 * size / 6,
                            6 * size / 6, 3 * size / 6, 2 * size / 6,
                            2 * size / 6, 0},
                        10);
                g.setColor(foreground);
                g.drawPolygon(
                        new int[]{3 * size / 6, 4 * size / 6, 6 * size / 6,
                            4 * size / 6, 5 * size / 6, 3 * size / 6,
                            1 * size / 6, 2 * size / 6, 0,
                            2 * size / 6, 3 * size / 6},
                        new int[]{0, 2 * size / 6, 2 * size / 6,
                            3 * size / 6, 6 * size / 6, 4 * size / 6,
                            6 * size / 6, 3 * size / 6, 2 * size / 6,
                            2 * size / 6, 0},
                        10);
            } else if (shape == 4) { // triangle
                g.setColor(background);
                // Only 3 of the 4 listed points are used. With size 12 the triangle is (6,0)
                // (12,10) (0,10), so its base sits at five sixths of the height.
                g.fillPolygon(
                        new int[]{3 * size / 6, 6 * size / 6, 0, 3 * size / 6},
                        new int[]{0, 5 * size / 6, 5 * size / 6, 0},
                        3);
                g.setColor(foreground);
                g.drawPolygon(
                        new int[]{3 * size / 6, 6 * size / 6, 0, 3 * size / 6},
                        new int[]{0, 5 * size / 6, 5 * size / 6, 0},
                        3);
            } else if (shape == 5) { // X-cross
                g.setColor(background);
                // The X-cross uses 12 of its 13 points, and the last point repeats the first.
                // Corners are at multiples of size / 6, so with size 6 the arms step by one pixel,
                // from (1,0) to (3,2) to (5,0).
                g.fillPolygon(
                        new int[]{1 * size / 6, 3 * size / 6, 5 * size / 6,
                            6 * size / 6, 4 * size / 6, 6 * size / 6,
                            5 * size / 6, 3 * size / 6, 1 * size / 6,
                            0, 2 * size / 6, 0, 1 * size / 6},
                        new int[]{0, 2 * size / 6, 0, 1 * size / 6, 3 * size / 6,
                            5 * size / 6, 6 * size / 6, 4 * size / 6,
                            6 * size / 6, 5 * size / 6, 3 * size / 6,
                            1 * size / 6, 0},
                        12);
                g.setColor(foreground);
                g.drawPolygon(
                        new int[]{1 * size / 6, 3 * size / 6, 5 * size / 6,
                            6 * size / 6, 4 * size / 6, 6 * size / 6,
                            5 * size / 6, 3 * size / 6, 1 * size / 6,
                            0, 2 * size / 6, 0, 1 * size / 6},
                        new int[]{0, 2 * size / 6, 0, 1 * size / 6, 3 * size / 6,
                            5 * size / 6, 6 * size / 6, 4 * size / 6,
                            6 * size / 6, 5 * size / 6, 3 * size / 6,
                            1 * size / 6, 0},
                        12);
            } else if (shape == 1) { // cross
                g.setColor(background);
                // The plus-shaped cross works in fifths. With size 5 each arm is one pixel wide,
                // from 2 to 3, and spans the full 0 to 5. Only 12 of the 13 listed points are
                // used.
                g.fillPolygon(
                        new int[]{2 * size / 5, 3 * size / 5, 3 * size / 5,
                            5 * size / 5, 5 * size / 5, 3 * size / 5,
                            3 * size / 5, 2 * size / 5, 2 * size / 5,
                            0, 0, 2 * size / 5, 2 * size / 5},
                        new int[]{0, 0, 2 * size / 5, 2 * size / 5, 3 * size / 5,
                            3 * size / 5, 5 * size / 5, 5 * size / 5,
                            3 * size / 5, 3 * size / 5, 2 * size / 5,
                            2 * size / 5, 0},
                        12);
                g.setColor(foreground);
                g.drawPolygon(
                        new int[]{2 * size / 5, 3 * size / 5, 3 * size / 5,
                            5 * size / 5, 5 * size / 5, 3 * size / 5,
                            3 * size / 5, 2 * size / 5, 2 * size / 5,
                            0, 0, 2 * size / 5, 2 * size / 5},
                        new int[]{0, 0, 2 * size / 5, 2 * size / 5, 3 * size / 5,
                            3 * size / 5, 5 * size / 5, 5 * size / 5,
                            3 * size / 5, 3 * size / 5, 2 * size / 5,
                            2 * size / 5, 0},
                        12);
            } else { // circle
                // The oval fits the size x size box, so its outline reaches the image's extra last
                // row and column.
                g.setColor(background);
                g.fillOval(0, 0, size, size);
                g.setColor(foreground);
                g.drawOval(0, 0, size, size);
            }
        }
    }
}
