/*
 * Builds small projects in memory, wraps them in ProjectNode and checks what the tree shows and
 * does. Dialogs records every message shown, so a test can clear its list, act and then read what
 * was reported. project() turns automatic recalculation off, so nothing runs in the background.
 * One test shows the order of line names, one checks which windows deleting a line closes, and one
 * checks that a failed save leaves the project unsaved.
 */
package org.obvorio.surveyui.nodes;

import java.awt.Dialog;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;
import static org.junit.Assert.*;
import org.junit.Test;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.SaveCookie;
import org.openide.nodes.Node;
import org.openide.util.lookup.InstanceContent;
import org.openide.windows.TopComponent;

/** The projects tree: browsing a project's lines, deleting a line, saving a project. */
public class NodesTest {

    /** Keeps the messages shown; registered in META-INF/services. */
    public static class Dialogs extends DialogDisplayer {
        /**
         * Static and shared by every test; a test that reads it must clear it first.
         */
        static final List<String> shown = new ArrayList<String>();

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // String.valueOf records a null message as the text null rather than throwing.
            shown.add(String.valueOf(descriptor.getMessage()));
            return NotifyDescriptor.OK_OPTION;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    private static Node[] kids(Node n) {
        return n.getChildren().getNodes(true);
    }

    private static Project project(String... lines) {
        Project p = new Project();
        // Turned off so that adding lines starts no background recalculation.
        p.setAutoRecalc(false);
        p.setName("P");
        for (String name : lines) {
            Line line = new Line();
            line.setName(name);
            p.getLines().put(name, line);
        }
        return p;
    }

    @Test
    public void linesFolderShowsEveryLine() throws Exception {
        // The second child of a project node is its lines folder.
        Node lines = kids(new ProjectNode(project("L10", "North-traverse-01", "L9",
                "South-traverse-01")))[1];
        List<String> names = new ArrayList<String>();
        for (Node n : kids(lines)) {
            names.add(n.getDisplayName());
        }
        // L9 comes before L10, so names are ordered by their numbers; plain text order would put
        // L10 first.
        assertEquals("[L9, L10, North-traverse-01, South-traverse-01]", names.toString());
    }

    @Test
    public void deletingALineClosesOnlyItsOwnWindows() throws Exception {
        ProjectNode pn = new ProjectNode(project("1", "2"));
        Node[] lines = kids(kids(pn)[1]);
        // Each window lookup gets a new empty TopComponent, so every node gets its own window.
        TopComponentFinder.setProvider(object -> new TopComponent());
        SwingUtilities.invokeAndWait(() -> {
            pn.open();
            ((LineNode) lines[0]).open();
            ((LineNode) lines[1]).open();
        });
        TopComponent[] windows = new TopComponent[3];
        windows[0] = pn.getLookup().lookup(TopComponent.class);
        int i = 1;
        for (Node line : lines) {
            // A line's lookup may also hold the project window, which is skipped; more than two
            // line windows would overrun the array.
            for (TopComponent tc : line.getLookup().lookupAll(TopComponent.class)) {
                if (tc != windows[0]) {
                    windows[i++] = tc;
                }
            }
        }
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Deleting runs on the event thread; its IOException is wrapped so the failure
                // still reaches the test.
                lines[0].destroy();
            } catch (java.io.IOException ex) {
                throw new AssertionError(ex);
            }
        });
        // Only the deleted line's window closes; the project window and the other line's window
        // stay open.
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(windows[0].isOpened(),
                windows[1].isOpened(), windows[2].isOpened()));
        assertFalse(pn.getLookup().lookup(Project.class).getLines().containsKey("1"));
    }

    @Test
    public void aProjectThatCantBeWrittenStaysUnsaved() throws Exception {
        Project p = project("1");
        // The folder doesn't exist, so writing the project file must fail.
        p.setFilename(new File(System.getProperty("java.io.tmpdir"), "no-such-folder/P.fsp").getPath());
        ProjectNode node = new ProjectNode(p);
        // the cookie that ProjectNode adds after a licensed edit
        Field content = ProjectNode.class.getDeclaredField("content");
        content.setAccessible(true);
        ((InstanceContent) content.get(node)).add(new ProjectSaveCookie(node));
        Dialogs.shown.clear();
        ((ProjectSaveCookie) node.getLookup().lookup(SaveCookie.class)).save(true);
        // Exactly one message, a Can't write, is shown for the failed save.
        assertEquals(1, Dialogs.shown.size());
        assertTrue(Dialogs.shown.get(0).startsWith("Can't write"));
        // The save cookie is still in the lookup, so the project still counts as unsaved.
        assertNotNull(node.getLookup().lookup(SaveCookie.class));
    }
}
