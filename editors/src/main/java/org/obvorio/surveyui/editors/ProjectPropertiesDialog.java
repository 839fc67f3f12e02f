/*
 * Loads a Project's settings into text fields, combo boxes and check boxes, and writes them back
 * when OK is pressed. The constructor lays out a grid of labelled fields, a column of switches and
 * a two-column panel of report columns. It fills every control from the project's getters, then
 * makes the controls read-only unless a licence check passes and the project is unlocked.
 * okPressed checks the licence again and calls apply; if apply throws NumberFormatException, it
 * shows an error and leaves the dialog open. apply parses the four numeric fields before any
 * setter runs, and changes nothing but the lock on a locked project.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.CrsTransformation;
import org.obvorio.surveyapi.Project;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Dialog that edits the settings of a project. Without a valid licence it only shows them; on a
 * locked project only the lock can be changed.
 */
public class ProjectPropertiesDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Read in the constructor and written only by apply, which is what a successful OK runs.
     */
    private final Project project;
    final JTextField nameItem = new JTextField(20);
    /**
     * Latitude, longitude, GMT difference and density are parsed by number() in apply, so they
     * also take a decimal comma.
     */
    final JTextField latItem = new JTextField();
    final JTextField lonItem = new JTextField();
    final JTextField gmtDiffItem = new JTextField();
    /** Index = the project's tidalCorrs code: 0 stored with each reading, 1 computed. */
    final JComboBox<String> tidalCorrsItem = new JComboBox<String>(
            new String[]{text("tidalCorrs.0"), text("tidalCorrs.1")});
    /**
     * Index = the project's terrainCorrections code: 0 none, 1 computed from SRTM, 2 SRTM with
     * imported terrain data, 3 entered per station.
     */
    final JComboBox<String> terrainItem = new JComboBox<String>(new String[]{
        text("terrainCorrections.0"), text("terrainCorrections.1"),
        text("terrainCorrections.2"), text("terrainCorrections.3")});
    final JTextField densityItem = new JTextField();
    /**
     * Index = the project's formula code: the constructor selects getFormula() and apply stores
     * the selected index.
     */
    final JComboBox<String> formulaItem = new JComboBox<String>(Project.FORMULAS);
    /**
     * EPSG codes stay text; apply trims them but never parses them.
     */
    final JTextField dataEPSGItem = new JTextField();
    final JTextField projectedEPSGItem = new JTextField();
    /** Index = the index of the project's vertical datum in CrsTransformation.VERT_CODES. */
    final JComboBox<String> verticalDatumItem = new JComboBox<String>(CrsTransformation.VERT_NAMES);
    /**
     * The only control a licensed user can change on a locked project, and the only value apply
     * writes in every case.
     */
    final JCheckBox lockItem = new JCheckBox(text("lock"));
    final JCheckBox autoRecalcItem = new JCheckBox(text("autoRecalc"));
    final JCheckBox saveMapGridsItem = new JCheckBox(text("saveMapGrids"));
    final JCheckBox includeBasesOnlyItem = new JCheckBox(text("includeBasesOnly"));
    final JCheckBox geographicItem = new JCheckBox(text("showGeographicCoordinates"));
    final JCheckBox utmItem = new JCheckBox(text("showUTMCoordinates"));
    final JCheckBox picketHeightItem = new JCheckBox(text("showPicketHeight"));
    final JCheckBox instrumentHeightItem = new JCheckBox(text("showInstrumentHeight"));
    final JCheckBox tidalDifferenceItem = new JCheckBox(text("showTidalDifference"));
    final JCheckBox freeAirItem = new JCheckBox(text("showFreeAirAnomaly"));
    final JCheckBox bouguerItem = new JCheckBox(text("showBouguerAnomaly"));
    final JCheckBox completeBouguerItem = new JCheckBox(text("showCompleteBouguerAnomaly"));
    /**
     * Kept as a field so the constructor can disable it without a licence and make it the Enter
     * default.
     */
    final JButton okButton = new JButton(text("ok"));

    public ProjectPropertiesDialog(Frame parent, boolean modal, Project project) {
        super(parent, text("title"), modal);
        this.project = project;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        // fields and keys are parallel: keys[i] names the label of fields[i]. fields is reused
        // below to set which controls can be edited.
        JComponent[] fields = {nameItem, latItem, lonItem, gmtDiffItem, tidalCorrsItem, terrainItem,
            densityItem, formulaItem, dataEPSGItem, projectedEPSGItem, verticalDatumItem};
        String[] keys = {"name", "lat", "lon", "gmtDiffHours", "tidalCorrs", "terrainCorrections",
            "bouguerDensity", "formula", "dataEPSG", "projectedEPSG", "projectedVerticalDatum"};
        // A single constraints object is reused. Each row resets fill and weightx, so the label
        // column keeps its natural width and the field column takes any extra width.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < fields.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            form.add(new JLabel(text(keys[i])), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            form.add(fields[i], c);
        }
        // After the loop, c still has gridx 1 and horizontal fill, so the switches sit under the
        // fields in the field column, in rows 11 to 14.
        JCheckBox[] switches = {lockItem, autoRecalcItem, saveMapGridsItem, includeBasesOnlyItem};
        for (int i = 0; i < switches.length; i++) {
            c.gridy = fields.length + i;
            form.add(switches[i], c);
        }
        // Zero rows means as many rows as needed; the eight column boxes fill four rows of two.
        JPanel report = new JPanel(new GridLayout(0, 2));
        report.setBorder(BorderFactory.createTitledBorder(text("report")));
        JCheckBox[] columns = {geographicItem, utmItem, picketHeightItem, instrumentHeightItem,
            tidalDifferenceItem, freeAirItem, bouguerItem, completeBouguerItem};
        for (JCheckBox box : columns) {
            report.add(box);
        }
        // Row 15 spans both grid columns; this is the only place gridwidth changes.
        c.gridy = fields.length + switches.length;
        c.gridx = 0;
        c.gridwidth = 2;
        form.add(report, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton(text("cancel"));
        buttons.add(okButton);
        buttons.add(cancelButton);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okPressed();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides the dialog without calling apply, so the project keeps every value it had.
                setVisible(false);
            }
        });
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);

        nameItem.setText(project.getName());
        latItem.setText(String.valueOf(project.getLat()));
        lonItem.setText(String.valueOf(project.getLon()));
        gmtDiffItem.setText(String.valueOf(project.getGmtDiffHours()));
        // Codes are used directly as indices, so they must lie within each combo's entries: 0 to 1
        // for tidal, 0 to 3 for terrain.
        tidalCorrsItem.setSelectedIndex(project.getTidalCorrs());
        terrainItem.setSelectedIndex(project.getTerrainCorrections());
        densityItem.setText(String.valueOf(project.getBouguerDensity()));
        formulaItem.setSelectedIndex(project.getFormula());
        dataEPSGItem.setText(project.getDataEPSG());
        projectedEPSGItem.setText(project.getProjectedEPSG());
        // indexOf gives -1 for a datum not in VERT_CODES; Math.max turns that into 0, so an
        // unknown datum shows as the first entry and apply would then store VERT_CODES[0].
        verticalDatumItem.setSelectedIndex(Math.max(0, Arrays.asList(
                CrsTransformation.VERT_CODES).indexOf(project.getProjectedVerticalDatum())));
        lockItem.setSelected(project.isLock());
        autoRecalcItem.setSelected(project.isAutoRecalc());
        saveMapGridsItem.setSelected(project.isSaveMapGrids());
        includeBasesOnlyItem.setSelected(project.isIncludeBasesOnly());
        geographicItem.setSelected(project.isShowGeographicCoordinates());
        utmItem.setSelected(project.isShowUTMCoordinates());
        picketHeightItem.setSelected(project.isShowPicketHeight());
        instrumentHeightItem.setSelected(project.isShowInstrumentHeight());
        tidalDifferenceItem.setSelected(project.isShowTidalDifference());
        freeAirItem.setSelected(project.isShowFreeAirAnomaly());
        bouguerItem.setSelected(project.isShowBouguerAnomaly());
        completeBouguerItem.setSelected(project.isShowCompleteBouguerAnomaly());

        // Viewer mode shows the settings only; a locked project lets a licensed user unlock it.
        boolean licensed = Licenses.isValid(1);
        // Example: licensed and locked gives editable false, yet lockItem and OK stay enabled
        // below.
        boolean editable = licensed && !project.isLock();
        for (JComponent field : fields) {
            // Text fields become non-editable rather than disabled, so their text can still be
            // selected; combo boxes have no such mode and are disabled.
            if (field instanceof JTextField) {
                ((JTextField) field).setEditable(editable);
            } else {
                field.setEnabled(editable);
            }
        }
        for (JCheckBox box : switches) {
            box.setEnabled(editable);
        }
        for (JCheckBox box : columns) {
            box.setEnabled(editable);
        }
        // Set after the loops so that a licensed user can always reach the lock and OK, even on a
        // locked project.
        lockItem.setEnabled(licensed);
        okButton.setEnabled(licensed);
        HelpCtx.setHelpIDString(getRootPane(), "projectPropertiesDialog");
        pack();
    }

    private void okPressed() {
        // The licence is checked again at click time; if it fails, the dialog just closes without
        // writing anything.
        if (!Licenses.isValid(1)) {
            setVisible(false);
            return;
        }
        try {
            apply();
        } catch (NumberFormatException ex) {
            // The dialog stays open so the user can correct the number. apply parses before it
            // writes, so the project is unchanged.
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    text("illegalNumber") + " " + ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE));
            return;
        }
        setVisible(false);
    }

    /**
     * Writes the edited settings to the project; a locked project gets only its lock flag. The
     * numbers are read first, so a bad one leaves the project unchanged. The settings that the
     * results rest on recalculate the project by themselves.
     */
    void apply() {
        // Tested before the lock is written at the end, so ticking the lock in the same OK still
        // applies the other edits first.
        if (!project.isLock()) {
            // All four numbers are parsed before the first setter runs. "48,5" becomes 48.5, while
            // "x" in any field throws here and leaves even the name unchanged.
            double lat = number(latItem);
            double lon = number(lonItem);
            double gmtDiff = number(gmtDiffItem);
            double density = number(densityItem);
            project.setName(nameItem.getText().trim());
            // Latitude, longitude, GMT difference and tidal mode reach their setters only when
            // they differ from the current value.
            if (lat != project.getLat()) {
                project.setLat(lat);
            }
            if (lon != project.getLon()) {
                project.setLon(lon);
            }
            if (gmtDiff != project.getGmtDiffHours()) {
                project.setGmtDiffHours(gmtDiff);
            }
            if (tidalCorrsItem.getSelectedIndex() != project.getTidalCorrs()) {
                project.setTidalCorrs(tidalCorrsItem.getSelectedIndex());
            }
            // Terrain, density, formula, EPSG codes, vertical datum, autoRecalc and the report
            // columns are set every time, changed or not.
            project.setTerrainCorrections(terrainItem.getSelectedIndex());
            project.setBouguerDensity(density);
            project.setFormula(formulaItem.getSelectedIndex());
            project.setDataEPSG(dataEPSGItem.getText().trim());
            project.setProjectedEPSG(projectedEPSGItem.getText().trim());
            // VERT_CODES and VERT_NAMES are taken as parallel: the combo shows names, and the same
            // index picks the code.
            project.setProjectedVerticalDatum(
                    CrsTransformation.VERT_CODES[verticalDatumItem.getSelectedIndex()]);
            project.setAutoRecalc(autoRecalcItem.isSelected());
            // As with latitude, these two flags are written only when toggled.
            if (saveMapGridsItem.isSelected() != project.isSaveMapGrids()) {
                project.setSaveMapGrids(saveMapGridsItem.isSelected());
            }
            if (includeBasesOnlyItem.isSelected() != project.isIncludeBasesOnly()) {
                project.setIncludeBasesOnly(includeBasesOnlyItem.isSelected());
            }
            project.setShowGeographicCoordinates(geographicItem.isSelected());
            project.setShowUTMCoordinates(utmItem.isSelected());
            project.setShowPicketHeight(picketHeightItem.isSelected());
            project.setShowInstrumentHeight(instrumentHeightItem.isSelected());
            project.setShowTidalDifference(tidalDifferenceItem.isSelected());
            project.setShowFreeAirAnomaly(freeAirItem.isSelected());
            project.setShowBouguerAnomaly(bouguerItem.isSelected());
            project.setShowCompleteBouguerAnomaly(completeBouguerItem.isSelected());
        }
        // Written whether or not the project was locked, so a locked project can be unlocked here.
        project.setLock(lockItem.isSelected());
    }

    /** The field's number; a decimal comma is taken as a point. */
    private static double number(JTextField field) {
        // Every comma becomes a point after trimming: " 48,5 " parses as 48.5. An empty field
        // throws NumberFormatException.
        return Double.parseDouble(field.getText().trim().replace(',', '.'));
    }

    private static String text(String key) {
        // Keys are prefixed with "ProjectPropertiesDialog." and looked up in this package's
        // resource bundle; NbBundle throws MissingResourceException for an absent key.
        return NbBundle.getMessage(ProjectPropertiesDialog.class, "ProjectPropertiesDialog." + key);
    }
}
