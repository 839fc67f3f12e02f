/*
 * Dialog that moves the timestamps of the gravity readings in a project or a loop by a fixed
 * number of hours, or searches for the shift of one loop that gives it the lowest RMS. Both
 * buttons set fields and post the dialog itself to a RequestProcessor, and run() picks the mode
 * from the analyze flag. shiftLoop posts the per-reading rewrite to the project's processor. The
 * search calls computeError again and again; it shifts the loop by the change from the offset
 * already applied, waits for the project to stop calculating, and logs the resulting RMS. Whether
 * it finishes or is stopped, the search ends by returning the loop to a zero shift.
 */
package org.obvorio.surveyui.editors;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.RequestProcessor;

public class ShiftReadingsTimeDialog extends javax.swing.JDialog implements Runnable {

    /**
     * Project or Loop the dialog was opened for; its exact class decides the label text and what
     * the buttons do.
     */
    Object target = null;
    /**
     * Chooses the mode of run(): false applies theShift, true runs the optimal-shift search.
     */
    boolean analyze = false;
    Project project;
    private Loop theLoop;
    /**
     * Shift in hours typed by the user, passed unchanged to shiftLoop or shiftProject.
     */
    private float theShift;
    private boolean shiftProject = false;
    /**
     * Offset in whole seconds that the search has applied to theLoop so far; computeError shifts
     * only by the change from it, so it must match the loop's real state.
     */
    private float actualShiftSecs = 0;
    private String top;
    /**
     * Log of every shift tried, shown under top; cleared at the start of each search.
     */
    private String results = "";
    /**
     * Best shift found so far, in seconds, with its RMS in bestError; bestDataSet false means none
     * is recorded yet.
     */
    float bestShift;
    double bestError;
    boolean bestDataSet = false;
    /**
     * Set by the Stop button on the event thread and checked by testInterrupt between search
     * steps.
     */
    private boolean requestStop = false;
    private static RequestProcessor processor =
            RequestProcessor.getDefault();
    DecimalFormat df = new DecimalFormat("0.0000000");
    /**
     * Formats a duration as hours:minutes:seconds without zero padding, e.g. 5400 s gives 1:30:0.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("H:m:s");

    /** Creates new form ShiftReadingsTimeDialog */
    public ShiftReadingsTimeDialog(java.awt.Frame parent, boolean modal, Object target, Project project) {
        super(parent, modal);
        // With GMT, a duration passed as a Date is not offset by the local zone, so 0 ms formats
        // as 0:0:0.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        initComponents();
        this.target = target;
        this.project = project;
        // Exact class comparison: a subclass of Project or Loop matches neither branch, and the
        // label keeps its bundle text.
        if (target.getClass().equals(Project.class)) {
            String name = ((Project) target).getName();
            explText.setText("Shift all gravity readings in the project " + name + " by");
        } else if (target.getClass().equals(Loop.class)) {
            String name = ((Loop) target).getName();
            explText.setText("Shift all gravity readings in the loop " + name + " by");
        }
        HelpCtx.setHelpIDString(shift,"shiftReadingsTime");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
// <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        explText = new javax.swing.JLabel();
        shift = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        resultsItem = new javax.swing.JTextArea();
        findShiftButton = new javax.swing.JButton();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.title")); // NOI18N

        explText.setForeground(new java.awt.Color(0, 102, 204));
        explText.setText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.explText.text")); // NOI18N

        shift.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        shift.setText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.shift.text")); // NOI18N
        shift.setToolTipText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.shift.toolTipText")); // NOI18N

        jLabel1.setText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.jLabel1.text")); // NOI18N
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 10, 1, 10));

        jButton1.setText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.jButton1.text")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        resultsItem.setColumns(20);
        resultsItem.setEditable(false);
        resultsItem.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        resultsItem.setRows(5);
        resultsItem.setText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.resultsItem.text")); // NOI18N
        resultsItem.setToolTipText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.resultsItem.toolTipText")); // NOI18N
        jScrollPane2.setViewportView(resultsItem);

        findShiftButton.setText(org.openide.util.NbBundle.getMessage(ShiftReadingsTimeDialog.class, "ShiftReadingsTimeDialog.findShiftButton.text")); // NOI18N
        findShiftButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                findShiftButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                    .addComponent(findShiftButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(19, 19, 19)
                        .addComponent(shift, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel1)
                        .addGap(30, 30, 30)
                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                        .addGap(28, 28, 28))
                    .addComponent(explText, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(explText)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(shift, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addGap(18, 18, 18)
                .addComponent(findShiftButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
                .addContainerGap())
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        float f = 0;
        try {
            // The value is read as hours; a parse failure shows an error and leaves the dialog
            // open to correct it.
            f = Float.valueOf(shift.getText()).floatValue();
        } catch (Exception e) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Invalid number format.", NotifyDescriptor.ERROR_MESSAGE));
            return;
        }
        // A zero shift would change nothing, so the dialog just closes.
        if (f == 0) {
            setVisible(false);
            return;
        }
        theShift = f;
        // target decides between shifting every loop and one loop; a Project target also replaces
        // the project field.
        if (target.getClass().equals(Project.class)) {
            project = (Project) target;
            shiftProject = true;
        } else if (target.getClass().equals(Loop.class)) {
            theLoop = (Loop) target;
            shiftProject = false;
        }
        analyze = false;
        // run() executes later on the default processor, while the dialog hides at once.
        processor.post(this);
        setVisible(false);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void findShiftButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_findShiftButtonActionPerformed
        // The button's caption doubles as its state, so these literals must match the ones that
        // run() and testInterrupt restore.
        if (findShiftButton.getText().equals("Find optimal time shift")) {
            // The search works on a single loop, so a Project target is refused.
            if (!target.getClass().equals(Loop.class)) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("No loop selected. Select loop to analyze and try again.", NotifyDescriptor.ERROR_MESSAGE));
                setVisible(false);
                return;
            }
            theLoop = (Loop) target;
            analyze = true;
            findShiftButton.setText("Stop computation");
            RequestProcessor.Task task = processor.post(this);
            task.setPriority(Thread.MIN_PRIORITY);
            return;
        }
        if (findShiftButton.getText().equals("Stop computation")) {
            // This only requests a stop: run() acts on it at its next testInterrupt check, and the
            // button stays disabled until then.
            requestStop = true;
            findShiftButton.setText("Stopping. Please wait...");
            findShiftButton.setEnabled(false);
            return;
        }
    }//GEN-LAST:event_findShiftButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel explText;
    private javax.swing.JButton findShiftButton;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextArea resultsItem;
    private javax.swing.JTextField shift;
    // End of variables declaration//GEN-END:variables

    private boolean shiftingLoop = false;
    private float ashiftHours = 0;
    private Loop aloop;

    /**
     * Schedules the timestamp rewrite of one loop and returns at once, since the work runs later
     * on Project's processor; computeError follows this call with waitProjectReady.
     */
    void shiftLoop(Loop loop, float shiftHours) {
        shiftingLoop = true;
        aloop = loop;
        ashiftHours = shiftHours;
        // each posted task keeps its own loop and shift
        final Loop shiftedLoop = loop;
        final float hours = shiftHours;
        RequestProcessor proc = Project.getProcessor();
        proc.post(new Runnable() {

            public void run() {
                FSPMap<Date, GravityReading> readings = shiftedLoop.getReadings().getReadings();
                ProgressHandle h = ProgressHandleFactory.createHandle("Shifting loop " +
                        shiftedLoop.getName());
                h.start(shiftedLoop.getReadings().getReadings().size());
                int i = 0;
                Date key = null;
                // Negative shifts walk from the earliest reading upward and positive ones from the
                // latest downward, so no moved time passes over a reading still waiting to be
                // moved.
                if (hours < 0) {
                    key = readings.firstKey();
                } else {
                    key = readings.lastKey();
                }
                while (key != null) {
                    GravityReading reading = readings.get(key);
                    // Example: hours 1.5 gives Math.round(5400.0) = 5400 s, so each reading moves
                    // 5,400,000 ms later.
                    Date newDate = new Date();
                    // Whole seconds, as the readings are timed; a cut-off product would lose a
                    // millisecond (0.7 h is 0.69999999 as a float).
                    newDate.setTime(reading.getDatetime().getTime() +
                            Math.round(hours * 60. * 60.) * 1000L);
                    reading.setDatetime(newDate);
                    if (hours < 0) {
                        key = readings.higherKey(key);
                    } else {
                        key = readings.lowerKey(key);
                    }
                    i++;
                    // Progress counts the readings done against the map size given to start.
                    h.progress(i);
                }
                h.finish();
                shiftingLoop = false;
            }
        });
    }

    /**
     * Posts one separate task per loop in key order and returns once each is posted, not when the
     * shifts are done.
     */
    void shiftProject(Project project, float shiftHours) {
        FSPMap<String, Loop> loops = project.getLoops();
        String key = loops.firstKey();
        while (key != null) {
            Loop loop = loops.get(key);
            shiftLoop(loop, shiftHours);
            key = loops.higherKey(key);
        }
    }

    /**
     * Marks the project dirty, then blocks: a fixed 2 s pause, a poll every 200 ms while
     * calculating, then after another 200 ms a second poll, so a calculation that starts again
     * shortly after the first ends is waited out too.
     */
    void waitProjectReady() {
        project.setDirty(true);
        try {
            Thread.sleep(2000);
            while (project.calculating()) {
                Thread.sleep(200);
            }
            Thread.sleep(200);
            while (project.calculating()) {
                Thread.sleep(200);
            }
        } catch (InterruptedException ex) {
            // An interrupt hides the dialog and ends the wait early; the caller goes on with
            // whatever RMS the loop holds.
            setVisible(false);
            return;
        }
    }

    /**
     * Moves theLoop to the requested total offset and returns its RMS there. Example: with 3600 s
     * applied, a request for -3600 shifts by (-3600 - 3600) / 3600 = -2 h, then records -3600 as
     * applied.
     */
    double computeError(float absShiftSecs) {
        // Whole seconds too, so that the steps add up to the shift applied and 0 restores the
        // original times.
        absShiftSecs = Math.round(absShiftSecs);
        // An unchanged offset skips the shift, the wait and the log line; the best-result check
        // below still runs on the current RMS.
        if (absShiftSecs != actualShiftSecs) {
            // compute difference from actual shift
            shiftLoop(theLoop, (absShiftSecs - actualShiftSecs) / 60 / 60);
            actualShiftSecs = absShiftSecs;
            theLoop.setDirty(true);
            waitProjectReady();
            // Negative offsets are formatted by absolute value with a leading minus, e.g. -5400 s
            // gives -1.5000000 (-1:30:0).
            long tts = Math.abs((long) (actualShiftSecs * 1000));
            String datform = sdf.format(new Date(tts));
            if (actualShiftSecs < 0) {
                datform = "-" + datform;
            }
            results += "Shift " + df.format(actualShiftSecs / 60 / 60) + " (" + datform +
                    ") RMS = " + df.format(theLoop.getSd()) + " mGal\n";
        }
        // Only a strictly smaller RMS replaces the best, so on a tie the first shift tried is
        // kept.
        if (!bestDataSet || bestError > theLoop.getSd()) {
            bestShift = actualShiftSecs;
            bestError = theLoop.getSd();
            bestDataSet = true;
        }
        long tts = Math.abs((long) (bestShift * 1000));
        String datform = sdf.format(new Date(tts));
        if (bestShift < 0) {
            datform = "-" + datform;
        }
        top = "The best result until now:\nShift " +
                df.format(bestShift / 60 / 60) + " (" + datform + ") RMS = " +
                df.format(bestError) + " mGal\n\n";
        // The best result is rebuilt on every call and shown above the full log.
        resultsItem.setText(top + results);
        return theLoop.getSd();
    }

    /**
     * Called between search steps: on a stop request it restores zero shift and resets the button,
     * and true tells run() to return at once.
     */
    boolean testInterrupt() {
        // Test interrupt
        if (requestStop) {
            // Get back to the original timestamp and reset flags
            results += "Interrupted. Setting shift back to 0...\n";
            resultsItem.setText(top + results);
            computeError(0);
            requestStop = false;
            findShiftButton.setText("Find optimal time shift");
            findShiftButton.setEnabled(true);
            return true;
        } else {
            return false;
        }
    }

    public void run() {
        // Apply mode: theShift hours go to every loop or only to theLoop, then the whole project
        // is marked dirty.
        if (!analyze) {
            if (shiftProject) {
                shiftProject(project, theShift);
                project.dirtyAll();
            } else {
                shiftLoop(theLoop, theShift);
                project.dirtyAll();
            }
            return;
        }
        // find optimal time shift - heuristic covering
        // searching

        // allocate the results variable
        bestDataSet = false;
        // The timespan below is the first-to-last reading interval in seconds, e.g. 08:00 to 14:00
        // gives 21600, and it limits how far the bracket may slide.
        results = "";

        // get survey time span, in seconds as the shifts it is compared with
        long timespan = (theLoop.getReadings().getReadings().lastKey().
                getTime() -
                theLoop.getReadings().getReadings().firstKey().getTime()) / 1000;

        // compute error for the original timestamps;
        double e2 = computeError(0);
        // actualShiftSecs starts at 0, so computeError(0) shifts nothing and only records the
        // unshifted RMS as the first best. t1, t2, t3 with e1, e2, e3 form a bracket of shifts in
        // seconds and their RMS, with t2 in the middle.
        float t2 = 0;
        // compute error in both directions
        // compute error for + and for - 1 hour
        double e1 = computeError(-3600);
        float t1 = -3600;
        double e3 = computeError(3600);
        float t3 = 3600;

        // try to find out the direction, in which
        // the minimum lays
        while (e1 < e2 && e2 < e3 && -t1 < timespan) {
            // The RMS falls toward negative shifts, so the bracket slides an hour left per step
            // until the middle is lowest or t1 reaches the span, e.g. -3600, 0, 3600 becomes
            // -7200, -3600, 0.
            t3 = t2;
            t2 = t1;
            e3 = e2;
            e2 = e1;
            // move left
            e1 = computeError(t1 - 3600);
            t1 -= 3600;
            if (testInterrupt()) {
                return;
            }
        }

        while (e1 > e2 && e2 > e3 && t3 < timespan) {
            // The mirror case for RMS falling toward positive shifts; at most one of the two loops
            // moves the bracket, because each needs the opposite ordering of e1, e2, e3.
            t1 = t2;
            e1 = e2;
            t2 = t3;
            e2 = e3;
            // move right
            e3 = computeError(t3 + 3600);
            t3 += 3600;
            if (testInterrupt()) {
                return;
            }
        }

        // Try to find if the timespan is not exceeded
        if (-t1 < timespan && t3 < timespan) {
            // If current baracket is greater then 1 sec, continue with local search
            while (Math.min(t2 - t1, t3 - t2) > 1) {
                // t4 and t5 bisect the left and right halves, e.g. 0, 3600, 7200 gives 1800 and
                // 5400; refinement stops once either side of the bracket is 1 s or less.
                float t4 = (t2 + t1) / 2;
                float t5 = (t3 + t2) / 2;
                // Find next direction
                if (e1 < e3) {
                    // search to the left from e1,t1
                    double e4 = computeError(t4);
                    if (testInterrupt()) {
                        return;
                    }
                    // A midpoint lower than both its neighbours becomes the new middle, and the
                    // bracket keeps only that half: t1, t4, t2.
                    if (e4 < e1 && e4 < e2) {
                        e3 = e2;
                        t3 = t2;
                        e2 = e4;
                        t2 = t4;
                        continue;
                    }
                    double e5 = computeError((t3 + t2) / 2);
                    if (testInterrupt()) {
                        return;
                    }
                    // Otherwise the right midpoint may become the middle of t2, t5, t3.
                    if (e5 < e3 && e5 < e2) {
                        e1 = e2;
                        t1 = t2;
                        e2 = e5;
                        t2 = t5;
                        continue;
                    }
                    // Neither midpoint is lower, so the bracket shrinks to t4, t2, t5 around the
                    // old middle, halving both sides, e.g. 1800, 3600, 5400.
                    e1 = e4;
                    t1 = t4;
                    e3 = e5;
                    t3 = t5;
                } else {
                    // search to the right from e3,t3
                    double e5 = computeError((t3 + t2) / 2);
                    if (testInterrupt()) {
                        return;
                    }
                    // When e3 is the smaller end, the right half is tried first; the steps are
                    // otherwise the same.
                    if (e5 < e3 && e5 < e2) {
                        e1 = e2;
                        t1 = t2;
                        e2 = e5;
                        t2 = t5;
                        continue;
                    }
                    double e4 = computeError(t4);
                    if (testInterrupt()) {
                        return;
                    }
                    if (e4 < e1 && e4 < e2) {
                        e3 = e2;
                        t3 = t2;
                        e2 = e4;
                        t2 = t4;
                        continue;
                    }
                    e1 = e4;
                    t1 = t4;
                    e3 = e5;
                    t3 = t5;
                }
            }
        } else {
            // Reached when a slide ran out of span; no refinement is done.
            results += "Out of survey span. Time shift can not be determined.\n";
            results += "You can try to shift observations time manualy for + or - 6 hrs and run again.\n";
        }

        // Get back to the original timestamp
        results += "Setting shift back to 0...\n";
        // The loop is returned to zero shift, undoing every tried offset; the best shift is only
        // reported, not applied.
        resultsItem.setText(top + results);
        computeError(0);

        // Finish; a stop asked for after the last check is done with too
        results += "Processing finished.\n";
        resultsItem.setText(top + results);
        requestStop = false;
        // Restores the caption that findShiftButtonActionPerformed tests for, so a new search can
        // start.
        findShiftButton.setText("Find optimal time shift");
        findShiftButton.setEnabled(true);
        return;
    }
}
