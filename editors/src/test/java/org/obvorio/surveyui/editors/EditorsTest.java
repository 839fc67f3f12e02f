/*
 * Exercises the editors' windows, dialogs, table editing, copy and paste, and undo inside a
 * running platform, on small projects built by project(). Questions posted through DialogDisplayer
 * go to the Dialogs stub, which counts them and returns a preset answer. Work that the explorer
 * views expect on the event thread goes through edt(), which rethrows on the test thread anything
 * thrown there. Results the explorer produces later are polled with waitFor(). opened() registers
 * a project with the projects window and returns its node; tests then reach loop, line and
 * instrument nodes by child index.
 */
package org.obvorio.surveyui.editors;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import static org.junit.Assert.*;
import org.junit.Test;
import org.netbeans.swing.outline.Outline;
import org.obvorio.surveyapi.*;
import org.obvorio.surveyui.nodes.*;
import org.openide.*;
import org.openide.awt.UndoRedo;
import org.openide.cookies.SaveCookie;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.util.SharedClassObject;
import org.openide.util.lookup.InstanceContent;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/** The editors' windows and dialogs driven as the application joins them (needs a display). */
public class EditorsTest {

    /** Gives every question the answer set here; registered in META-INF/services. */
    public static class Dialogs extends DialogDisplayer {
        /**
         * Static and shared by every test, so each test sets it before the question it expects.
         */
        static Object answer;
        /**
         * Never reset; tests read it first and compare against that baseline.
         */
        static int asked;

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // The descriptor is ignored: every question, of any kind, gets the same answer.
            asked++;
            return answer;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            // Any code path that builds a custom dialog through the platform fails the test here.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Like Runnable, but it may throw checked exceptions, which edt() passes on.
     */
    interface Body {
        void run() throws Exception;
    }

    /** A CG-5 meter with loop L1 of readings A/1, A/2, B/1 an hour apart; a G meter with two sets. */
    private static Project project(String name) {
        Project p = new Project();
        // Every fixture starts with autoRecalc off; the shift test turns it back on itself.
        p.setAutoRecalc(false);
        p.setName(name);
        Instrument cg = new Instrument();
        cg.setSn("S1");
        cg.setType(1);
        p.getInstruments().getInstruments().put("S1", cg);
        Instrument g = new Instrument();
        g.setSn("G1");
        g.setCalibrationTable(new InstrCalibrationTable());
        g.getCalibrationTable().addCalibrationSet(0, 0, 1);
        g.getCalibrationTable().addCalibrationSet(1000, 1015, 1.02);
        p.getInstruments().getInstruments().put("G1", g);
        Loop loop = new Loop();
        loop.setName("L1");
        loop.setInstrument("S1");
        // Readings go in at 0, 3600000 and 7200000 ms: i=0 is A/1, i=1 is A/2 and i=2 is B/1. They
        // are keyed by their dates.
        for (int i = 0; i < 3; i++) {
            GravityReading r = new GravityReading();
            r.setDatetime(new Date(3600000L * i));
            r.setLine(i < 2 ? "A" : "B");
            r.setStation(i == 1 ? "2" : "1");
            loop.getReadings().getReadings().put(r.getDatetime(), r);
        }
        p.getLoops().put("L1", loop);
        return p;
    }

    /** Puts the project into the projects window; returns its node there. */
    private static ProjectNode opened(Project p) {
        // The node is then looked up by the project's name under the window's root.
        ProjectsTopComponent.getDefault().getProjects().getProjectsList().put(p.getName(), p);
        return (ProjectNode) ProjectsTopComponent.getDefault().getExplorerManager().getRootContext()
                .getChildren().findChild(p.getName());
    }

    private static <T> T find(Component c, Class<T> type) {
        // Depth-first search that checks c itself first and stops at the first match; it returns
        // null when nothing in the tree matches.
        T found = type.isInstance(c) ? type.cast(c) : null;
        for (int i = 0; found == null && c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            found = find(((Container) c).getComponent(i), type);
        }
        return found;
    }

    /** Runs on the event thread, as the explorer views expect. */
    private static void edt(Body body) throws Throwable {
        // Lets the exception cross the lambda. Caught inside, it is not wrapped by invokeAndWait,
        // so an assertion failure keeps its own type and message.
        Throwable[] thrown = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Waits up to 2 s for what the explorer updates later. */
    private static void waitFor(BooleanSupplier done) throws Throwable {
        // At most 100 checks, 20 ms apart. Each sleep runs on the event thread, so work queued
        // there runs between checks. The final assert fails if the condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            edt(() -> Thread.sleep(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static Installer installer() {
        // true creates the installer if no instance exists yet.
        return SharedClassObject.findObject(Installer.class, true);
    }

    @Test
    public void restoredLetsLoopsOpenAndCopyReachesTheTable() throws Throwable {
        edt(() -> {
            installer().restored();
            // Project node, first child folder, then its first child, which the test expects to be
            // loop L1.
            LoopNode loop = (LoopNode) opened(project("P1")).getChildren().getNodes(true)[0]
                    .getChildren().getNodes(true)[0];
            loop.open();
            LoopTopComponent table = find(loop.getLookup().lookup(TopComponent.class), LoopTopComponent.class);
            Outline outline = table.getOutlineView().getOutline();
            // columns: 0 tree, 1 time, 2 line, 3 station
            outline.setRowSelectionInterval(0, 0);
            outline.setColumnSelectionInterval(2, 3);
            // TransferContextAction starts from the focus owner, so the outline is reported as
            // focused while the event comes from the main window, as it does from the platform's
            // Copy.
            KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
                @Override
                public Component getFocusOwner() {
                    return outline;
                }
            });
            try {
                new TransferContextAction(TransferHandler.getCopyAction()).actionPerformed(
                        new ActionEvent(WindowManager.getDefault().getMainWindow(), 0, "copy"));
                assertEquals("A\t1\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                // an editor whose field is a subclass of a text field: copied, and pasted into (licensed)
                FormatCellEditor station = (FormatCellEditor) outline.getCellEditor(0, 3);
                // Swaps in a subclass of JTextField and makes the editor editable; the copy must
                // still give the same text.
                station.component = new JFormattedTextField();
                station.isEditable = true;
                new TransferContextAction(TransferHandler.getCopyAction()).actionPerformed(
                        new ActionEvent(WindowManager.getDefault().getMainWindow(), 0, "copy"));
                assertEquals("A\t1\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                // With only column 3 selected, "7\n" should land in the station of row 0, as the
                // assert after the finally block checks.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("7\n"), null);
                outline.setColumnSelectionInterval(3, 3);
                new TransferContextAction(TransferHandler.getPasteAction()).actionPerformed(
                        new ActionEvent(WindowManager.getDefault().getMainWindow(), 0, "paste"));
            } finally {
                // null installs a default manager again, so later tests see real focus.
                KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
            }
            assertEquals("7", loop.getLookup().lookup(Loop.class).getReadings().getReadings().firstEntry().getValue()
                    .getStation());
        });
    }

    @Test
    public void closingRefusesWhileAProjectIsUnsavedAndTheUserCancels() throws Throwable {
        edt(() -> {
            ProjectNode node = opened(project("P2"));
            // the cookie that ProjectNode adds after a licensed edit
            Field content = ProjectNode.class.getDeclaredField("content");
            content.setAccessible(true);
            ((InstanceContent) content.get(node)).add(new ProjectSaveCookie(node));
            Dialogs.answer = NotifyDescriptor.CANCEL_OPTION;
            int asked = Dialogs.asked;
            // closing the main window: the projects window asks first, then the module system
            ProjectsTopComponent.getDefault().windowClosing(new WindowEvent(
                    WindowManager.getDefault().getMainWindow(), WindowEvent.WINDOW_CLOSING));
            // Together, windowClosing and closing() asked exactly once, so closing() does not ask
            // again right after the window has.
            assertFalse(installer().closing());
            assertEquals(asked + 1, Dialogs.asked);
            // File > Exit: closing() asks itself
            assertFalse(installer().closing());
            assertEquals(asked + 2, Dialogs.asked);
            // Answering No discards the changes: closing goes ahead and the save cookie is gone.
            Dialogs.answer = NotifyDescriptor.NO_OPTION;
            assertTrue(installer().closing());
            assertNull(node.getLookup().lookup(SaveCookie.class));
        });
    }

    @Test
    public void calibrationPaneShowsAndDeletesTheSetsOfTheSelectedInstrument() throws Throwable {
        // Carries the instrument node out of the event-thread lambda.
        Node[] g1 = new Node[1];
        edt(() -> {
            // Index 2 is expected to be the instruments folder.
            Node instruments = opened(project("P3")).getChildren().getNodes(true)[2];
            ProjectsTopComponent.getDefault().getExplorerManager().setSelectedNodes(new Node[]{instruments});
            installer().restored();
            ((InstrumentsNode) instruments).open();
            // The test expects this first instrument to be G1, whose two calibration sets become
            // the pane's two rows.
            g1[0] = instruments.getChildren().getNodes(true)[0];
            InstrumentsTopComponent.getDefault().getExplorerManager().setSelectedNodes(g1);
        });
        InstrCalibrationSetsPane pane = find(InstrumentsTopComponent.getDefault(), InstrCalibrationSetsPane.class);
        Outline outline = find(pane, Outline.class);
        assertSame(g1[0], pane.getExplorerManager().getRootContext());
        waitFor(() -> outline.getRowCount() == 2);
        // Delete, from a set's popup or the key, acts on the set selected in the pane
        edt(() -> pane.getExplorerManager().setSelectedNodes(new Node[]{g1[0].getChildren().getNodes(true)[1]}));
        Action delete = pane.getLookup().lookup(ActionMap.class).get("delete");
        waitFor(() -> delete.isEnabled());
        // Yes confirms the deletion question that the delete action asks.
        Dialogs.answer = NotifyDescriptor.YES_OPTION;
        edt(() -> delete.actionPerformed(new ActionEvent(pane, 0, "delete")));
        waitFor(() -> outline.getRowCount() == 1);
        // Deleting a set must not change which instrument the pane shows.
        assertSame(g1[0], pane.getExplorerManager().getRootContext());
    }

    @Test
    public void propertiesDialogIsReadOnlyInViewerModeAndApplyWritesTheSettings() {
        Project p = project("P4");
        ProjectPropertiesDialog d = new ProjectPropertiesDialog(null, false, p);
        // No licence is set up here, so the dialog opens in viewer mode with every control
        // disabled.
        assertFalse(d.latItem.isEditable() || d.terrainItem.isEnabled() || d.lockItem.isEnabled()
                || d.okButton.isEnabled());
        d.nameItem.setText("Renamed");
        d.latItem.setText("48,5");
        d.terrainItem.setSelectedIndex(3);
        d.densityItem.setText("2.2");
        d.bouguerItem.setSelected(false);
        d.lockItem.setSelected(true);
        // Calling apply directly bypasses okPressed's licence check.
        d.apply();
        assertEquals("Renamed", p.getName());
        assertEquals(48.5, p.getLat(), 0);
        assertEquals(3, p.getTerrainCorrections());
        assertEquals(2.2, p.getBouguerDensity(), 0);
        assertFalse(p.isShowBouguerAnomaly());
        // The datum combo started at index 0, so apply wrote the first code whatever datum the
        // fixture had.
        assertEquals(CrsTransformation.VERT_CODES[0], p.getProjectedVerticalDatum());
        assertTrue(p.isLock());
        // a locked project gets only its lock flag; a bad number changes nothing
        d = new ProjectPropertiesDialog(null, false, p);
        d.latItem.setText("10");
        d.lockItem.setSelected(false);
        d.apply();
        assertEquals(48.5, p.getLat(), 0);
        assertFalse(p.isLock());
        // Unlocked again, a bad longitude throws before the new name is written.
        d = new ProjectPropertiesDialog(null, false, p);
        d.nameItem.setText("Other");
        d.lonItem.setText("x");
        assertThrows(NumberFormatException.class, d::apply);
        assertEquals("Renamed", p.getName());
    }

    @Test
    public void groupSelectEnablesAndDisablesTheSelectedReadings() throws Throwable {
        Project p = project("P5");
        // r[0] and r[1] are expected to be the line A readings and r[2] the line B one.
        GravityReading[] r = p.getLoops().get("L1").getReadings().getReadings().values().toArray(new GravityReading[0]);
        // GroupSelectReadingsAction: the loop and the project from the loop's node
        Node[] loop = new Node[1];
        edt(() -> loop[0] = opened(p).getChildren().getNodes(true)[0].getChildren().getNodes(true)[0]);
        GroupSelectReadingsDialog d = new GroupSelectReadingsDialog(null, false,
                loop[0].getLookup().lookup(Loop.class), loop[0].getLookup().lookup(Project.class));
        d.lineItem.setSelectedItem("A");
        // Both line A readings are disabled, and the count returned is 2.
        assertEquals(2, d.enableReadings(false));
        assertFalse(r[0].isEnabled() || r[1].isEnabled() || !r[2].isEnabled());
        // The node's name is updated later and counts only the one enabled reading left.
        waitFor(() -> loop[0].getDisplayName().startsWith("L1 (1 readings)"));
        d.lineItem.setSelectedIndex(0);
        d.stationItem.setSelectedItem("1");
        d.fromItem.setText("1970-01-01 00:30:00");
        // Station 1 with the start at half past: A/1 is too early and A/2 is station 2, so only
        // B/1 matches.
        assertEquals(1, d.enableReadings(false));
        assertFalse(r[2].isEnabled());
        d.stationItem.setSelectedIndex(0);
        d.fromItem.setText("");
        d.toItem.setText("1970-01-01 01:00:00");
        // With the station and start cleared, the end at one hour matches A/1 and A/2; B/1 stays
        // disabled.
        assertEquals(2, d.enableReadings(true));
        assertTrue(r[0].isEnabled() && r[1].isEnabled() && !r[2].isEnabled());
        d.toItem.setText("01:00");
        // A time without its date does not parse.
        assertThrows(ParseException.class, () -> d.enableReadings(true));
    }

    private static JButton button(Container c, String text) {
        // Searches only the direct children of c; returns null if no button has that text.
        for (Component b : c.getComponents()) {
            if (b instanceof JButton && ((JButton) b).getText().equals(text)) {
                return (JButton) b;
            }
        }
        return null;
    }

    @Test
    public void shiftDialogShiftsTimesAndFindsTheShiftThatFitsTheTides() throws Throwable {
        Project p = project("P6");
        p.setAutoRecalc(true);
        p.setLat(48);
        p.setLon(17);
        Line a = new Line();
        a.setName("A");
        Station base = new Station();
        base.setName("1");
        base.setBaseGravity(980000);
        base.setIsGravityBase(true);
        a.getStations().getStations().put("1", base);
        p.getLines().put("A", a);
        Loop loop = p.getLoops().get("L1");
        FSPMap<Date, GravityReading> readings = loop.getReadings().getReadings();
        readings.clear();
        // the base read every 40 min, drifting; each reading's tide was taken an hour before its time
        for (int k = 0; k < 7; k++) {
            GravityReading r = new GravityReading();
            r.setLine("A");
            r.setStation("1");
            r.setDatetime(new Date(k * 2400000L));
            r.setReading(0.05 * k - r.computeTidalCorr(p));
            r.setDatetime(new Date(k * 2400000L + 3600000L));
            readings.put(r.getDatetime(), r);
        }
        // Saved so the times can be compared after shifting forward and back.
        String times = readings.keySet().toString();
        // ShiftReadingsTimeAction on the loop's node, then on the project's
        for (Object target : new Object[]{loop, p}) {
            ShiftReadingsTimeDialog d = new ShiftReadingsTimeDialog(null, false, target, p);
            find(d, JTextField.class).setText(target == loop ? "0.7" : "-0.7");
            edt(() -> button(d.getContentPane(), "Shift").doClick());
            // The loop's shift of 0.7 h adds 2520000 ms: 3600000 + 2520000 = 6120000. The
            // project's -0.7 brings the first reading back to 3600000. The last reading is
            // 6*2400000 = 14400000 ms later.
            long first = target == loop ? 6120000 : 3600000;
            // Also checks the reading's own date, so the map was re-keyed and not just relabelled.
            waitFor(() -> readings.firstKey().getTime() == first && readings.lastKey().getTime() == first + 14400000
                    && readings.firstEntry().getValue().getDatetime().getTime() == first);
        }
        assertEquals(times, readings.keySet().toString());
        // the search takes 2 s a step down to 1 s (a minute in all): stopped once it has tried an
        // hour either way, it has the best shift and puts the times back
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(20);
        }
        ShiftReadingsTimeDialog d = new ShiftReadingsTimeDialog(null, false, loop, p);
        JTextArea results = find(d, JTextArea.class);
        edt(() -> button(d.getContentPane(), "Find optimal time shift").doClick());
        while (!results.getText().contains("Shift 1.0000000")) {
            Thread.sleep(100);
        }
        edt(() -> button(d.getContentPane(), "Stop computation").doClick());
        while (!results.getText().contains("Interrupted. Setting shift back to 0...\nShift 0.0")) {
            Thread.sleep(100);
        }
        // -3600 undoes the hour added to every stored time above.
        assertEquals(-3600, d.bestShift, 0);
        assertEquals(times, readings.keySet().toString());
        // a loop of 40 minutes is shorter than the first step of an hour: out of the survey's span
        while (readings.size() > 2) {
            readings.remove(readings.lastKey());
        }
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(20);
        }
        ShiftReadingsTimeDialog s = new ShiftReadingsTimeDialog(null, false, loop, p);
        JTextArea text = find(s, JTextArea.class);
        edt(() -> button(s.getContentPane(), "Find optimal time shift").doClick());
        while (!text.getText().contains("Processing finished")) {
            Thread.sleep(100);
        }
        assertTrue(text.getText().contains("Out of survey span"));
    }

    @Test
    public void cellEditorTakesTextAfterACheckBoxAndWritesThePropertysType() throws Throwable {
        Project p = project("P8");
        GravityReading r = p.getLoops().get("L1").getReadings().getReadings().firstEntry().getValue();
        Instrument s1 = p.getInstruments().getInstruments().get("S1");
        FormatCellEditor ed = new FormatCellEditor("0");
        ed.isEditable = true;
        JTable table = new JTable(1, 1);
        // A boolean property gets a check box.
        assertTrue(ed.getTableCellEditorComponent(table, new PropertySupport.Reflection<>(r, boolean.class, "enabled"),
                true, 0, 0) instanceof JCheckBox);
        ((JTextField) ed.getTableCellEditorComponent(table, new PropertySupport.Reflection<>(s1, Integer.class, "type"),
                true, 0, 0)).setText("2");
        // The value comes back as an Integer and is written to the instrument, whose type name
        // then changes.
        assertEquals(2, ed.getCellEditorValue());
        assertEquals("D", s1.getTypeName());
    }

    /** Edits a cell as the user does once the editor takes input (with a licence): text, Enter. */
    private static void edit(Outline o, int row, int col, String text) {
        FormatCellEditor ed = (FormatCellEditor) o.getCellEditor(row, col);
        ed.isEditable = true;
        // editCellAt must succeed; it returns false if the editor refuses the cell.
        assertTrue(o.editCellAt(row, col));
        ((JTextField) ed.component).setText(text);
        ed.stopCellEditing();
    }

    @Test
    public void cellEditsOfTheLoopAndLineTablesUndoAndRedo() throws Throwable {
        Project p = project("P7");
        // a G meter's times are editable
        p.getLoops().get("L1").setInstrument("G1");
        FSPMap<Date, GravityReading> readings = p.getLoops().get("L1").getReadings().getReadings();
        Line a = new Line();
        a.setName("A");
        a.getStations().getStations().put("1", new Station());
        a.getStations().getStations().get("1").setName("1");
        p.getLines().put("A", a);
        edt(() -> {
            installer().restored();
            Node[] folders = opened(p).getChildren().getNodes(true);
            LoopNode loop = (LoopNode) folders[0].getChildren().getNodes(true)[0];
            LineNode line = (LineNode) folders[1].getChildren().getNodes(true)[0];
            loop.open();
            line.open();
            LoopTopComponent lt = find(loop.getLookup().lookup(TopComponent.class), LoopTopComponent.class);
            LineTopComponent st = find(line.getLookup().lookup(TopComponent.class), LineTopComponent.class);
            // columns: 0 tree, 1 time (loop) or name (line)
            edit(lt.getOutlineView().getOutline(), 2, 1, "1970-01-01 02:30:00");
            edit(st.getOutlineView().getOutline(), 0, 1, "5");
            UndoRedo[] undo = {lt.getUndoRedo(), st.getUndoRedo()};
            // Pass 0 sees both edits and undoes them in each window. Pass 1 sees 7200000 and [1],
            // then redoes both. Pass 2 sees the edits again, and the inner loop does not run.
            for (int i = 0; i < 3; i++) {
                String time = readings.lastKey().getTime() + " " + readings.lastEntry().getValue().getDatetime().getTime();
                assertEquals(i == 1 ? "7200000 7200000" : "9000000 9000000", time);
                assertEquals(i == 1 ? "[1]" : "[5]", a.getStations().getStations().keySet().toString());
                for (int j = 0; j < 2 && i < 2; j++) {
                    if (i == 0) {
                        undo[j].undo();
                    } else {
                        undo[j].redo();
                    }
                }
            }
        });
    }
}
