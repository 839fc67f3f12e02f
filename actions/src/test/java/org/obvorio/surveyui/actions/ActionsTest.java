/*
 * Drives the running application to check the project actions from the outside. It opens the
 * shipped example through command-line processing and then calls actions through SystemAction or a
 * node's own actions. Results are read back from the projects window's list and from two recording
 * classes that take the place of the platform dialogs and property sheets. Much of the work
 * happens off the calling thread, so each check polls with sleeps until it sees the effect. The
 * recording lists are static and the projects window is shared, so each test clears a list before
 * checking it, and "Example survey" may still be open from an earlier test.
 */
package org.obvorio.surveyui.actions;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import static org.junit.Assert.*;
import org.junit.Test;
import org.netbeans.api.sendopts.CommandLine;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.ProjectsTopComponent;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.obvorio.surveyui.reports.ReportDisplayer;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAcceptor;
import org.openide.nodes.NodeOperation;
import org.openide.util.ContextAwareAction;
import org.openide.util.SharedClassObject;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/** The project jobs of the running program, started as its menus and command line start them. */
public class ActionsTest {

    /** Keeps the messages shown; registered in META-INF/services. */
    public static class Dialogs extends DialogDisplayer {
        /**
         * Each notify call appends here in order; tests clear the list before the step they check
         * and index into it afterwards.
         */
        static final List<String> shown = new ArrayList<String>();

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // String.valueOf turns a null message into "null" and any other object into its
            // toString, so assertions can compare plain strings.
            shown.add(String.valueOf(descriptor.getMessage()));
            // Answering OK to everything lets confirmations go ahead without a user.
            return NotifyDescriptor.OK_OPTION;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            // A full dialog would block the test, so reaching one fails it instead.
            throw new UnsupportedOperationException();
        }
    }

    /** Keeps the nodes whose properties are shown; registered in META-INF/services. */
    public static class Properties extends NodeOperation {
        static final List<Node> shown = new ArrayList<Node>();

        @Override
        public void showProperties(Node node) {
            // Nodes are kept in the order their property sheets were asked for, so a test can
            // check that exactly one node was shown.
            shown.add(node);
        }

        @Override
        public void showProperties(Node[] nodes) {
            shown.addAll(Arrays.asList(nodes));
        }

        /**
         * The other operations are not expected in these tests and fail loudly if reached.
         */
        @Override
        public boolean customize(Node node) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void explore(Node node) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Node[] select(String title, String root, Node node, NodeAcceptor acceptor,
                Component top) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A relative path, resolved against the working directory, so the tests expect to run from a
     * module folder next to the example folder.
     */
    private static final File EXAMPLE = new File("../example/example.fsp");

    /** The projects window's list; the window is made on the event thread, as the views need. */
    private static FSPMap<String, Project> projects() throws Exception {
        SwingUtilities.invokeAndWait(ProjectsTopComponent::getDefault);
        // The map is keyed by project name, for example "Example survey".
        return ProjectsTopComponent.getDefault().getProjects().getProjectsList();
    }

    /** Opens the example from the command line; returns its node in the projects window. */
    private static ProjectNode openExample() throws Exception {
        // The file path is passed as a bare command-line argument; loading is asynchronous, so the
        // loop polls up to 100 times at 50 ms, about five seconds.
        CommandLine.getDefault().process(EXAMPLE.getPath());
        for (int i = 0; i < 100 && !projects().containsKey("Example survey"); i++) {
            Thread.sleep(50);
        }
        Project p = projects().get("Example survey");
        // The project is used only once it is neither dirty nor calculating; this wait has no time
        // limit.
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(50);
        }
        // The node is built here around the loaded project rather than taken from the window's
        // tree.
        return new ProjectNode(p);
    }

    @Test
    public void commandLineOpensTheProjectAndSaysWhenItCant() throws Exception {
        ProjectNode node = openExample();
        assertEquals(3, node.getLookup().lookup(Project.class).getLoops().size());
        Dialogs.shown.clear();
        // Only the unreadable file's message is expected, so a path that doesn't exist must
        // produce no message at all.
        CommandLine.getDefault().process(new File(EXAMPLE.getParentFile(), "missing.fsp").getPath());
        File bad = File.createTempFile("bad", ".fsp");
        Files.write(bad.toPath(), "no project".getBytes());
        CommandLine.getDefault().process(bad.getPath());
        // Waits, for up to about five seconds, until the first message arrives.
        for (int i = 0; i < 100 && Dialogs.shown.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("Error reading file: " + bad.getAbsolutePath()), Dialogs.shown);
        bad.delete();
    }

    @Test
    public void projectMenuExportsShowsMissingTilesAndCloses() throws Exception {
        // The actions module's start-up step runs first, as it does when the platform loads the
        // module.
        SharedClassObject.findObject(Installer.class, true).restored();
        ProjectNode node = openExample();
        List<Action> menu = Arrays.asList(node.getActions(true));
        assertTrue(menu.contains(SystemAction.get(ShowMissingSrtmFilesAction.class)));
        assertFalse(menu.contains(SystemAction.get(ImportCG5Action.class)));
        Dialogs.shown.clear();
        SystemAction.get(ShowMissingSrtmFilesAction.class).performAction(new Node[]{node});
        assertEquals(Arrays.asList("Missing SRTM files: N48E018.hgt N48E019.hgt"), Dialogs.shown);

        // Setting fname directly skips the file dialog in performAction; setReport then writes to
        // that path.
        ExportReportCSVAction export = SystemAction.get(ExportReportCSVAction.class);
        // a folder can't be written as a file
        File folder = Files.createTempDirectory("survey").toFile();
        // Opening a directory as a FileOutputStream throws IOException, so setReport shows "Can't
        // write …" as the second message, after the missing-tiles one.
        export.fname = folder.getPath();
        new ReportDisplayer(export).makeReport(node);
        for (int i = 0; i < 100 && Dialogs.shown.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(Dialogs.shown.get(1).startsWith("Can't write " + folder.getPath()));
        folder.delete();
        File csv = File.createTempFile("survey", ".csv");
        export.fname = csv.getPath();
        new ReportDisplayer(export).makeReport(node);
        // createTempFile leaves the file empty, so a length of zero means the report hasn't been
        // written yet.
        for (int i = 0; i < 100 && csv.length() == 0; i++) {
            Thread.sleep(100);
        }
        // Rows end with CR LF. Bytes are decoded with the default charset, the same one
        // setReport's writer uses.
        String[] rows = new String(Files.readAllBytes(csv.toPath())).split("\r\n");
        // the project's header, a blank line, the column names and all 15 stations
        assertEquals(3 + 15, rows.length);
        // rows[3] is the first station row, right after the header, the blank line and the column
        // names.
        assertTrue(rows[3].startsWith("1,0,48.70000000,19.10000000,"));
        csv.delete();

        // The close action runs on the event thread; afterwards the name must be gone from the
        // projects list.
        SwingUtilities.invokeAndWait(() -> SystemAction.get(ProjectCloseAction.class)
                .performAction(new Node[]{node}));
        assertFalse(projects().containsKey("Example survey"));
    }

    private static Node kid(Node node) {
        // getNodes(true) waits until the children are computed, so the first child is there on
        // return.
        return node.getChildren().getNodes(true)[0];
    }

    @Test
    public void doubleClickShowsThePropertiesOfTheNodeAlone() throws Exception {
        Node[] folders = openExample().getChildren().getNodes(true);
        // Walks to the first station of the first line, the first reading of the first loop, and
        // the first instrument.
        for (Node node : new Node[]{kid(kid(folders[1])), kid(kid(folders[0])), kid(folders[2])}) {
            // as the explorer views run a node's preferred action
            Action action = node.getPreferredAction();
            // A context-aware action is bound to the node's lookup, as the explorer views bind it,
            // so it acts on this node and not on the global selection.
            if (action instanceof ContextAwareAction) {
                action = ((ContextAwareAction) action).createContextAwareInstance(node.getLookup());
            }
            Properties.shown.clear();
            action.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, ""));
            assertEquals(Arrays.asList(node), Properties.shown);
        }
    }

    @Test
    public void openItemIsNamedBeforeAnyNodeIsSelected() throws Exception {
        // The popup presenter is built on the event thread with no node in context, and must
        // already read "Open".
        SwingUtilities.invokeAndWait(() -> assertEquals("Open",
                new NodeOpenAction().getPopupPresenter().getText()));
    }

    @Test
    public void projectFromAFileUrlIsSavedToThatFile() throws Exception {
        openExample();
        File copy = File.createTempFile("copy", ".fsp");
        // The copy carries the same project name as the example opened just before.
        Files.copy(EXAMPLE.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        OpenProjectAction open = SharedClassObject.findObject(OpenProjectAction.class, true);
        java.net.URL url = Utilities.toURI(copy).toURL();
        SwingUtilities.invokeAndWait(() -> open.open(url, false));
        // The name now maps to the project read from the copy, and its filename is the copy's file
        // path, not the URL.
        Project p = projects().get("Example survey");
        assertEquals(copy.getPath(), p.getFilename());
        // Waits for loading to settle before the copy is deleted.
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(50);
        }
        copy.delete();
    }

    @Test
    public void licensedActionsAnswerWithTheViewerModeMessage() throws Exception {
        Dialogs.shown.clear();
        int open = projects().size();
        SystemAction.get(NewProjectAction.class).performAction();
        // No project is added: the action stops after showing exactly one message.
        assertEquals(open, projects().size());
        assertEquals(1, Dialogs.shown.size());
        assertTrue(Dialogs.shown.get(0).startsWith("The program runs in viewer mode"));
    }
}
