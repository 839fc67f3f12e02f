/*
 * Side window with a checkbox and a button that edit the "drawcolorscale" entry of a map's
 * parameters. setNode has to run first: it takes the Mapdef from the node's lookup, keeps its
 * parameter map and shows the stored flag in the checkbox. The button then writes the checkbox
 * state back into that same map as "true" or "false". getDefault creates a shared instance lazily,
 * and open docks the window into the properties mode when that mode exists.
 */
package org.obvorio.surveyui.graphics;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.LayoutStyle;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Mapdef;
import org.obvorio.surveyui.nodes.MapNode;
import org.openide.util.NbBundle;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class ColorScaleComponent extends TopComponent {

    private static ColorScaleComponent instance = null;
    private MapNode mapNode;
    private FSPMap<String, String> parameters;

    private JCheckBox drawColorScaleItem;
    private JButton replotMapItem;

    public ColorScaleComponent() {
        initComponents();
    }

    @Override
    public void open() {
        // If no mode named "properties" exists, the window opens wherever the window system places
        // it by default.
        Mode mode = WindowManager.getDefault().findMode("properties");
        if (mode != null) {
            mode.dockInto(this);
        }
        super.open();
    }

    /**
     * Gets default (singleton) instance.
     */
    public static synchronized ColorScaleComponent getDefault() {
        // The method is synchronized, so concurrent first calls create only one shared instance;
        // the constructor is still public, so other instances can be made directly.
        if (instance == null) {
            instance = new ColorScaleComponent();
        }
        return instance;
    }

    @Override
    public int getPersistenceType() {
        // Never persisted, so the window system does not restore this window after a restart.
        return TopComponent.PERSISTENCE_NEVER;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        drawColorScaleItem = new JCheckBox();
        replotMapItem = new JButton();

        drawColorScaleItem.setText(NbBundle.getMessage(ColorScaleComponent.class, "ColorScaleComponent.drawColorScaleItem.text")); // NOI18N

        replotMapItem.setText(NbBundle.getMessage(ColorScaleComponent.class, "ColorScaleComponent.replotMapItem.text")); // NOI18N
        replotMapItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                replotMapItemActionPerformed(evt);
            }
        });

        // The checkbox sits at the top and the button stretches across the full width at the
        // bottom; the gaps grow to take up extra space.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(drawColorScaleItem).addGap(0, 109, Short.MAX_VALUE)).addComponent(replotMapItem, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(drawColorScaleItem).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 67, Short.MAX_VALUE).addComponent(replotMapItem).addContainerGap()));

    }

    private void replotMapItemActionPerformed(ActionEvent evt) {
        if (drawColorScaleItem.isSelected()) {
            // Stores the flag as the text "true" or "false", which is the form setNode reads back
            // with Boolean.parseBoolean.
            parameters.put("drawcolorscale", "true");
        } else {
            parameters.put("drawcolorscale", "false");
        }
    }

    void setNode(MapNode mapNode) {
        this.mapNode = mapNode;

        // The window title carries the display name of the map node being edited.
        this.setName("Color scale - " + mapNode.getDisplayName());

        // retrieve parameters 
        Mapdef mapDef = this.mapNode.getLookup().lookup(Mapdef.class);
        parameters = mapDef.getParameters();

        // A missing key leaves the checkbox cleared, and any value other than "true" (case
        // ignored) also reads as false.
        boolean drawColorScale = false;
        if (parameters.containsKey("drawcolorscale")) {
            drawColorScale = Boolean.parseBoolean(parameters.get("drawcolorscale"));
        }

        drawColorScaleItem.setSelected(drawColorScale);
    }
}
