/*
 * Builds its choices from the loop's readings. Its two combo boxes list the distinct lines and
 * stations, sorted, behind an "any" entry, and the time fields start at the first and last reading
 * times. Enable and Disable both go through buttonPressed, which checks the licence and the lock
 * again, then calls enableReadings and shows the count of readings changed, or an error message
 * for a bad time. The buttons' enabled state is set once, when the dialog is built.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Dialog that selects the readings of a loop by line, station and time range, and enables or
 * disables all of them at once. Without a valid licence, or on a locked project, it changes
 * nothing.
 */
public class GroupSelectReadingsDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final Loop loop;
    private final Project project;
    /** Times as the loop table edits them: the reading's local time, kept in UTC fields. */
    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** The first entry, index 0, stands for any line or station. */
    final JComboBox<String> lineItem;
    final JComboBox<String> stationItem;
    final JTextField fromItem = new JTextField(16);
    final JTextField toItem = new JTextField(16);
    final JLabel resultLabel = new JLabel(" ");

    public GroupSelectReadingsDialog(Frame parent, boolean modal, Loop target, Project project) {
        super(parent, text("title", target.getName()), modal);
        this.loop = target;
        this.project = project;
        // With a UTC zone, formatting and parsing don't shift the stored fields by the JVM's own
        // zone, so a time parsed back matches the reading's key exactly.
        timeFormat.setTimeZone(new SimpleTimeZone(0, "Etc/UTC"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // TreeSet sorts and drops duplicates: stations 5000, 5001, 5000 give the entries any,
        // 5000, 5001.
        TreeSet<String> lines = new TreeSet<String>();
        TreeSet<String> stations = new TreeSet<String>();
        for (GravityReading r : loop.getReadings().getReadings().values()) {
            lines.add(r.getLine());
            stations.add(r.getStation());
        }
        lineItem = new JComboBox<String>(withAny(lines));
        stationItem = new JComboBox<String>(withAny(stations));
        // For an empty loop both fields stay empty, which enableReadings treats as open bounds.
        if (!loop.getReadings().getReadings().isEmpty()) {
            fromItem.setText(timeFormat.format(loop.getReadings().getReadings().firstKey()));
            toItem.setText(timeFormat.format(loop.getReadings().getReadings().lastKey()));
        }

        // Any number of rows in two columns; the result label takes one cell of the last row.
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        form.add(new JLabel(text("line")));
        form.add(lineItem);
        form.add(new JLabel(text("station")));
        form.add(stationItem);
        form.add(new JLabel(text("from")));
        form.add(fromItem);
        form.add(new JLabel(text("to")));
        form.add(toItem);
        form.add(resultLabel);

        JButton enableButton = new JButton(text("enable"));
        JButton disableButton = new JButton(text("disable"));
        JButton closeButton = new JButton(text("close"));
        enableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonPressed(true);
            }
        });
        disableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonPressed(false);
            }
        });
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Close only hides the dialog; DISPOSE_ON_CLOSE applies to the window's own close
                // box.
                setVisible(false);
            }
        });
        // Evaluated once here, so the buttons don't follow a later licence or lock change;
        // buttonPressed checks again for that reason.
        boolean editable = Licenses.isValid(1) && !project.isLock();
        enableButton.setEnabled(editable);
        disableButton.setEnabled(editable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(enableButton);
        buttons.add(disableButton);
        buttons.add(closeButton);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        HelpCtx.setHelpIDString(getRootPane(), "groupSelectReadings");
        pack();
    }

    private void buttonPressed(boolean enabled) {
        // Without a licence or on a locked project, nothing changes and no message is shown.
        if (!Licenses.isValid(1) || project.isLock()) {
            return;
        }
        try {
            int n = enableReadings(enabled);
            // The count is passed as the message argument; it includes readings that were already
            // in the chosen state.
            resultLabel.setText(text(enabled ? "enabled" : "disabled", n));
        } catch (ParseException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    text("illegalTime", ex.getMessage()), NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    /**
     * Enables or disables the readings of the chosen line and station whose time lies in the
     * range (an empty bound is open); returns their number. Each change reaches the loop's nodes
     * and recalculation through the model's events.
     */
    int enableReadings(boolean enabled) throws ParseException {
        // Index 0 is "any", which becomes null here, meaning no filter.
        String line = lineItem.getSelectedIndex() > 0 ? (String) lineItem.getSelectedItem() : null;
        String station = stationItem.getSelectedIndex() > 0 ? (String) stationItem.getSelectedItem() : null;
        Date from = fromItem.getText().trim().isEmpty() ? null : timeFormat.parse(fromItem.getText().trim());
        Date to = toItem.getText().trim().isEmpty() ? null : timeFormat.parse(toItem.getText().trim());
        List<GravityReading> group = new ArrayList<GravityReading>();
        for (GravityReading r : loop.getReadings().getReadings().values()) {
            // Both bounds are inclusive: with from and to both 2010-03-31 08:10:23, the reading at
            // exactly that time is selected.
            if ((line == null || line.equals(r.getLine()))
                    && (station == null || station.equals(r.getStation()))
                    && (from == null || !r.getDatetime().before(from))
                    && (to == null || !r.getDatetime().after(to))) {
                group.add(r);
            }
        }
        // Readings are changed only after the whole map has been walked, so no change events fire
        // during the walk.
        for (GravityReading r : group) {
            r.setEnabled(enabled);
        }
        return group.size();
    }

    private static String[] withAny(TreeSet<String> names) {
        List<String> items = new ArrayList<String>();
        // Placed first so that "any" is always at index 0.
        items.add(text("any"));
        items.addAll(names);
        return items.toArray(new String[0]);
    }

    private static String text(String key, Object... args) {
        // Keys are prefixed with the class name, and args fill the message's placeholders.
        return NbBundle.getMessage(GroupSelectReadingsDialog.class, "GroupSelectReadingsDialog." + key, args);
    }
}
