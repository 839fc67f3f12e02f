/*
 * Edits the contour drawing settings of one map layer in a docked window. setNode reads the
 * layer's string parameter map and fills the check boxes, text fields and colour button, using
 * built-in defaults for missing keys. The replot button handler checks the fields and writes them
 * back into that same map. The two check-box handlers keep the dependent fields enabled or
 * disabled to match the draw and auto-interval choices, and the colour button and font-size field
 * restyle a sample label as a preview. setNode must run before the replot button is used, because
 * the map it stores is where every value is written; a single shared window comes from getDefault.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.LayoutStyle;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyui.nodes.MapLayerNode;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Window-system component; the form is built in initComponents, and the layer being edited lives
 * in the fields below.
 */
public class ContourComponent extends TopComponent {

    /**
     * Shared instance handed out by getDefault; it is null until the first request and then
     * reused, so calling setNode on it replaces the layer being edited.
     */
    private static ContourComponent instance = null;
    /**
     * Node whose layer is being edited; set by setNode and used there only to get the window title
     * and the layer definition.
     */
    private MapLayerNode layerNode;
    /**
     * Parameter map of the current layer, taken from its MapLayerDef, with string keys and string
     * values; it is null until setNode runs, and the replot handler writes into it.
     */
    private FSPMap<String, String> parameters;
    /**
     * Currently chosen contour colour, changed by the colour dialog and by setNode; the replot
     * handler saves it as the decimal form of its ARGB int.
     */
    private Color contourColor = Color.BLACK;

    /**
     * Builds the form only; the fields show the resource bundle texts until setNode loads a layer.
     */
    public ContourComponent() {
        initComponents();
    }

    @Override
    public void open() {
        // The component docks into the window-system mode named properties, when that mode exists,
        // before opening so that it appears there; otherwise super.open uses its default
        // placement.
        Mode mode = WindowManager.getDefault().findMode("properties");
        if (mode != null) {
            mode.dockInto(this);
        }
        super.open();
    }

    /**
     * Gets the shared instance, creating it on first use.
     */
    public static synchronized ContourComponent getDefault() {
        // The method is synchronized so that two threads asking at the same time cannot each
        // create their own instance.
        if (instance == null) {
            instance = new ContourComponent();
        }
        return instance;
    }

    @Override
    public int getPersistenceType() {
        // PERSISTENCE_NEVER keeps the window system from saving this window between sessions, so
        // it is not restored at startup.
        return TopComponent.PERSISTENCE_NEVER;
    }
    // Variables declaration
    private javax.swing.JCheckBox autoContourIntervalItem;
    private javax.swing.JTextField contourFontSizeItem;
    private javax.swing.JTextField contourIntervalItem;
    private javax.swing.JTextField contourLabelIntervalItem;
    private javax.swing.JTextField contourWidthItem;
    /**
     * Button that opens the colour chooser and shows the chosen colour as its icon.
     */
    private javax.swing.JButton contoursColorItem;
    private javax.swing.JCheckBox drawContoursItem;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTextField labelContourWidthItem;
    /**
     * Button whose handler copies the form into the layer's parameter map.
     */
    private javax.swing.JButton replotMapItem;
    /**
     * Sample label that the colour handler and the font-size focus handler restyle as a preview.
     */
    private javax.swing.JLabel sampleFontSizeItem;
    // End of variables declaration//GEN-END:variables

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        contourWidthItem = new javax.swing.JTextField();
        sampleFontSizeItem = new javax.swing.JLabel();
        contourFontSizeItem = new javax.swing.JTextField();
        contourLabelIntervalItem = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        autoContourIntervalItem = new javax.swing.JCheckBox();
        jLabel4 = new javax.swing.JLabel();
        contoursColorItem = new javax.swing.JButton();
        labelContourWidthItem = new javax.swing.JTextField();
        contourIntervalItem = new javax.swing.JTextField();
        drawContoursItem = new javax.swing.JCheckBox();
        replotMapItem = new javax.swing.JButton();

        // The border title comes from the resource bundle, and the labels and default field texts
        // below are looked up the same way by key.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.jPanel1.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13), java.awt.SystemColor.textHighlight)); // NOI18N

        jLabel5.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.jLabel5.text")); // NOI18N

        jLabel3.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.jLabel3.text")); // NOI18N

        contourWidthItem.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        contourWidthItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.contourWidthItem.text")); // NOI18N

        sampleFontSizeItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.sampleFontSizeItem.text")); // NOI18N

        contourFontSizeItem.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        contourFontSizeItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.contourFontSizeItem.text")); // NOI18N
        // The typed font size is previewed when the field loses focus, not on each keystroke.
        contourFontSizeItem.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                contourFontSizeItemFocusLost(evt);
            }
        });

        contourLabelIntervalItem.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        contourLabelIntervalItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.contourLabelIntervalItem.text")); // NOI18N

        jLabel2.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.jLabel2.text")); // NOI18N

        jLabel1.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.jLabel1.text")); // NOI18N

        autoContourIntervalItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.autoContourIntervalItem.text")); // NOI18N
        // A ChangeListener fires on every button-model change, including rollover and press, not
        // only on selection; the handler only recomputes enabled states, so repeated calls give
        // the same result.
        autoContourIntervalItem.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                autoContourIntervalItemStateChanged(evt);
            }
        });

        jLabel4.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.jLabel4.text")); // NOI18N

        contoursColorItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.contoursColorItem.text")); // NOI18N
        contoursColorItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                contoursColorItemActionPerformed(evt);
            }
        });

        labelContourWidthItem.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        labelContourWidthItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.labelContourWidthItem.text")); // NOI18N

        contourIntervalItem.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        contourIntervalItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.contourIntervalItem.text")); // NOI18N

        drawContoursItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.drawContoursItem.text")); // NOI18N
        // Same kind of listener as the auto-interval box; each model change re-runs the enable
        // logic for all contour fields.
        drawContoursItem.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                drawContoursItemStateChanged(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontal layout: a column of labels, a stretchable gap of at least 70, then a column
        // of fields. That field group is not resizable, so it keeps the width set by the interval
        // field, which is fixed at 90 pixels. The font-size row puts the sample label and its
        // caption before a 48-pixel field.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(contoursColorItem, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                    .addComponent(drawContoursItem)
                    .addComponent(autoContourIntervalItem)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3)
                            .addComponent(jLabel4))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 70, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(labelContourWidthItem)
                            .addComponent(contourWidthItem)
                            .addComponent(contourLabelIntervalItem)
                            .addComponent(contourIntervalItem, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(sampleFontSizeItem)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 60, Short.MAX_VALUE)
                        .addComponent(contourFontSizeItem, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertical layout stacks the rows in the same order as the fields, and each label is
        // aligned to its field's text baseline.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(drawContoursItem)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(autoContourIntervalItem)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(contourIntervalItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(contourLabelIntervalItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(contourWidthItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(labelContourWidthItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(sampleFontSizeItem)
                    .addComponent(contourFontSizeItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(contoursColorItem)
                .addContainerGap())
        );

        replotMapItem.setText(org.openide.util.NbBundle.getMessage(ContourComponent.class, "ContourComponent.replotMapItem.text")); // NOI18N
        replotMapItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                replotMapItemActionPerformed(evt);
            }
        });

        // The panel and the replot button fill the component's width. The panel is 287 pixels high
        // and the trailing gap takes any extra height, so the controls stay at the top.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(replotMapItem, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 287, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(replotMapItem)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Copies the form into the layer's parameter map. Each numeric field is checked on its own: a
     * value that fails to parse or is out of range shows an error dialog and keeps the map's
     * previous entry for that key, while the other fields are still written, so one click can
     * raise several dialogs. The text is stored as typed, not the parsed number.
     */
    private void replotMapItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_replotMapItemActionPerformed
        if (drawContoursItem.isSelected()) {
            parameters.put("drawcontours", "true");
            // With automatic intervals on, only the flag is written; any stored contourinterval
            // and contourlabelinterval entries stay in the map untouched.
            if (autoContourIntervalItem.isSelected()) {
                parameters.put("autocontoursinterval", "true");
            } else {
                parameters.put("autocontoursinterval", "false");
                try {
                    // Example: 2.5 is stored as the text 2.5. The values 0, -1 and NaN fail the
                    // positive test, and abc throws; each of these shows the same message and
                    // keeps the old entry.
                    double aval = Double.parseDouble(contourIntervalItem.getText());
                    if (aval > 0d) {
                        parameters.put("contourinterval", contourIntervalItem.getText());
                    } else {
                        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid contour interval value.", NotifyDescriptor.ERROR_MESSAGE));
                    }

                } catch (NumberFormatException nfe) {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid contour interval value.", NotifyDescriptor.ERROR_MESSAGE));
                }
                try {
                    // The label interval follows the same rule, whatever the result for the
                    // contour interval.
                    double aval = Double.parseDouble(contourLabelIntervalItem.getText());
                    if (aval > 0d) {
                        parameters.put("contourlabelinterval", contourLabelIntervalItem.getText());
                    } else {
                        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label interval value.", NotifyDescriptor.ERROR_MESSAGE));
                    }

                } catch (NumberFormatException nfe) {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label interval value.", NotifyDescriptor.ERROR_MESSAGE));
                }
            }
            // The colour is stored as the signed decimal of its ARGB int, so black becomes
            // -16777216; setNode reads it back with Integer.parseInt.
            parameters.put("contourcolor", "" + this.contourColor.getRGB());
            try {
                // Line widths may be fractional but must be above zero: 0.1 passes and 0 is
                // refused.
                double val = Double.parseDouble(this.contourWidthItem.getText());
                if (val > 0d) {
                    parameters.put("contourwidth", contourWidthItem.getText());
                } else {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid contour line width value.", NotifyDescriptor.ERROR_MESSAGE));
                }
            } catch (NumberFormatException nfe) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid contour line width value.", NotifyDescriptor.ERROR_MESSAGE));
            }
            try {
                // The label line width follows the same positive-number rule, and its failure does
                // not stop the font-size check below.
                double val = Double.parseDouble(this.labelContourWidthItem.getText());
                if (val > 0d) {
                    parameters.put("labelcontourwidth", labelContourWidthItem.getText());
                } else {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label contour line width value.", NotifyDescriptor.ERROR_MESSAGE));
                }
            } catch (NumberFormatException nfe) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label contour line width value.", NotifyDescriptor.ERROR_MESSAGE));
            }
            try {
                // The font size must parse as a whole number above 5: 6 is stored, 5 is refused,
                // and 12.5 throws NumberFormatException and shows the error.
                int val = Integer.parseInt(this.contourFontSizeItem.getText());
                if (val > 5) {
                    parameters.put("contourfontsize", contourFontSizeItem.getText());
                } else {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label font size value.", NotifyDescriptor.ERROR_MESSAGE));
                }
            } catch (NumberFormatException nfe) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label font size value.", NotifyDescriptor.ERROR_MESSAGE));
            }
        } else {
            // Turning contours off writes only the flag; the other contour entries stay in the
            // map.
            parameters.put("drawcontours", "false");
        }
    }//GEN-LAST:event_replotMapItemActionPerformed

    private void contoursColorItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_contoursColorItemActionPerformed
        // showDialog is modal and starts at the current colour; it returns null on cancel, which
        // leaves the colour, icon and preview unchanged.
        Color newcol = JColorChooser.showDialog(this, "Select contours color", contourColor);
        if (newcol != null) {
            contourColor = newcol;
            // The button icon becomes a 12-pixel square of the new colour and the sample label
            // takes the same colour; the parameter map is not updated until the replot handler
            // runs.
            contoursColorItem.setIcon(new ImageIcon(new ColorIcon(contourColor, 12)));
            sampleFontSizeItem.setForeground(contourColor);
        }
    }//GEN-LAST:event_contoursColorItemActionPerformed

    private void contourFontSizeItemFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_contourFontSizeItemFocusLost
        try {
            // deriveFont with a float changes only the size, so 14 gives a 14-point font of the
            // same family and style. Text that does not parse as a float, including an empty
            // field, shows an error and leaves the preview unchanged.
            sampleFontSizeItem.setFont(sampleFontSizeItem.getFont().deriveFont(Float.parseFloat(contourFontSizeItem.getText())));
        } catch (NumberFormatException nfe) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid label font size value.", NotifyDescriptor.ERROR_MESSAGE));
        }
    }//GEN-LAST:event_contourFontSizeItemFocusLost

    private void drawContoursItemStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_drawContoursItemStateChanged
        // Every contour field is enabled only while drawing is on, and the two interval fields
        // also need the auto-interval box cleared. Example: with drawing on and auto on, the auto
        // box, widths, font size and colour are enabled, but both interval fields are disabled.
        boolean drawContours = drawContoursItem.isSelected();
        boolean autoInterval = autoContourIntervalItem.isSelected();
        drawContoursItem.setSelected(drawContours);
        this.autoContourIntervalItem.setEnabled(drawContours);
        this.contourIntervalItem.setEnabled(drawContours && !autoInterval);
        this.contourLabelIntervalItem.setEnabled(drawContours && !autoInterval);
        this.contourWidthItem.setEnabled(drawContours);
        this.labelContourWidthItem.setEnabled(drawContours);
        this.contourFontSizeItem.setEnabled(drawContours);
        this.contoursColorItem.setEnabled(drawContours);
    }//GEN-LAST:event_drawContoursItemStateChanged

    private void autoContourIntervalItemStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_autoContourIntervalItemStateChanged
        // Only the two interval fields depend on this box; they are enabled when drawing is on and
        // automatic intervals are off.
        boolean drawContours = drawContoursItem.isSelected();
        boolean autoInterval = autoContourIntervalItem.isSelected();
        autoContourIntervalItem.setSelected(autoInterval);
        this.contourIntervalItem.setEnabled(drawContours && !autoInterval);
        this.contourLabelIntervalItem.setEnabled(drawContours && !autoInterval);
    }//GEN-LAST:event_autoContourIntervalItemStateChanged

    /**
     * Initialize GUI from MapLayer node in projects tree
     *
     * @param layerNode MapLayer node in projects tree
     */
    void setNode(MapLayerNode layerNode) {
        // Loads a layer into the form, and the map stored here is the one the replot handler later
        // writes. Missing keys fall back to defaults: drawing on, automatic interval on, interval
        // 1.0, label interval 5.0, black, font size 12, line width 0.1 and label line width 0.5.
        this.layerNode = layerNode;
        // The window title shows the node's display name after a fixed prefix.
        this.setName("Contours - " + layerNode.getDisplayName());
        // The node's lookup must hold a MapLayerDef, and its getParameters result supplies the
        // map.
        MapLayerDef layerDef = this.layerNode.getLookup().lookup(MapLayerDef.class);
        parameters = layerDef.getParameters();
        if (parameters.containsKey("drawcontours")) {
            boolean drawc = Boolean.parseBoolean(parameters.get("drawcontours"));
            // setSelected may fire the change listeners, but the explicit enable calls that follow
            // decide the final state.
            drawContoursItem.setSelected(drawc);
            this.autoContourIntervalItem.setEnabled(drawc);
            // The interval fields are first enabled from the draw flag alone, and the
            // auto-interval block below narrows them, so these two blocks must stay in this order.
            this.contourIntervalItem.setEnabled(drawc);
            this.contourLabelIntervalItem.setEnabled(drawc);
            this.contourWidthItem.setEnabled(drawc);
            this.labelContourWidthItem.setEnabled(drawc);
            this.contourFontSizeItem.setEnabled(drawc);
            this.contoursColorItem.setEnabled(drawc);
        } else {
            drawContoursItem.setSelected(true);
            autoContourIntervalItem.setEnabled(true);
            this.contourIntervalItem.setEnabled(false);
            this.contourLabelIntervalItem.setEnabled(false);
            this.contourWidthItem.setEnabled(true);
            this.labelContourWidthItem.setEnabled(true);
            this.contourFontSizeItem.setEnabled(true);
            this.contoursColorItem.setEnabled(true);
        }
        if (parameters.containsKey("autocontoursinterval")) {
            boolean autoint = Boolean.parseBoolean(parameters.get("autocontoursinterval"));
            autoContourIntervalItem.setSelected(autoint);
            // This reads the draw box set above. For example, a stored autocontoursinterval of
            // false with drawing on enables both interval fields, while drawing off keeps them
            // disabled.
            boolean ena = !autoint && drawContoursItem.isSelected();
            this.contourIntervalItem.setEnabled(ena);
            this.contourLabelIntervalItem.setEnabled(ena);
        } else {
            // A missing flag means automatic intervals, so the manual interval fields are disabled
            // whatever the draw state.
            autoContourIntervalItem.setSelected(true);
            this.contourIntervalItem.setEnabled(false);
            this.contourLabelIntervalItem.setEnabled(false);
        }
        if (parameters.containsKey("contourinterval")) {
            contourIntervalItem.setText(parameters.get("contourinterval"));
        } else {
            contourIntervalItem.setText("1.0");
        }
        if (parameters.containsKey("contourlabelinterval")) {
            contourLabelIntervalItem.setText(parameters.get("contourlabelinterval"));
        } else {
            contourLabelIntervalItem.setText("5.0");
        }
        if (parameters.containsKey("contourcolor")) {
            // The stored value is the decimal ARGB int; the Color(int) constructor uses only its
            // red, green and blue bits and gives an opaque colour. A non-numeric entry throws
            // NumberFormatException out of this method before the remaining fields are loaded.
            contourColor = new Color(Integer.parseInt(parameters.get("contourcolor")));
        } else {
            contourColor = Color.BLACK;
        }
        // The icon is refreshed for both a stored and a default colour, so it always matches the
        // loaded layer.
        contoursColorItem.setIcon(new ImageIcon(new ColorIcon(contourColor, 12)));

        if (parameters.containsKey("contourfontsize")) {
            contourFontSizeItem.setText(parameters.get("contourfontsize"));
        } else {
            contourFontSizeItem.setText("12");
        }
        if (parameters.containsKey("contourwidth")) {
            contourWidthItem.setText(parameters.get("contourwidth"));
        } else {
            contourWidthItem.setText("0.1");
        }
        if (parameters.containsKey("labelcontourwidth")) {
            labelContourWidthItem.setText(parameters.get("labelcontourwidth"));
        } else {
            labelContourWidthItem.setText("0.5");
        }
    }

    /**
     * Square image used as the colour swatch on the button: each of the size by size pixels is set
     * to the colour's ARGB value, and TYPE_INT_ARGB keeps any alpha.
     */
    private class ColorIcon extends BufferedImage {

        ColorIcon(Color col, int size) {
            super(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    setRGB(x, y, col.getRGB());
                }
            }
        }
    }
}
