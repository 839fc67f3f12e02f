package org.obvorio.surveyui.nodes;

import java.awt.Dialog;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.*;
import org.junit.Test;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.SaveCookie;
import org.openide.util.lookup.InstanceContent;

/** The projects tree: saving a project. */
public class NodesTest {

    /** Keeps the messages shown; registered in META-INF/services. */
    public static class Dialogs extends DialogDisplayer {
        static final List<String> shown = new ArrayList<String>();

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            shown.add(String.valueOf(descriptor.getMessage()));
            return NotifyDescriptor.OK_OPTION;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    private static Project project(String... lines) {
        Project p = new Project();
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
    public void aProjectThatCantBeWrittenStaysUnsaved() throws Exception {
        Project p = project("1");
        p.setFilename(new File(System.getProperty("java.io.tmpdir"), "no-such-folder/P.fsp").getPath());
        ProjectNode node = new ProjectNode(p);
        // the cookie that ProjectNode adds after a licensed edit
        Field content = ProjectNode.class.getDeclaredField("content");
        content.setAccessible(true);
        ((InstanceContent) content.get(node)).add(new ProjectSaveCookie(node));
        Dialogs.shown.clear();
        ((ProjectSaveCookie) node.getLookup().lookup(SaveCookie.class)).save(true);
        assertEquals(1, Dialogs.shown.size());
        assertTrue(Dialogs.shown.get(0).startsWith("Can't write"));
        assertNotNull(node.getLookup().lookup(SaveCookie.class));
    }
}
