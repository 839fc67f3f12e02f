package org.obvorio.surveyui.actions;

import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Import;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

/**
 * The action is fired by a project node.
 * Imports terrain data from a file in CSV format into the project,
 * or clears the terrain data if the project already has some.
 * The import itself is done inside a separate thread.
 * The action name shows the number of terrain records set by {@link #setDatasize(int)}.
 *
 */
public final class ImportTerrainDataCSV extends CookieAction {

    /** The project whose terrain data is imported or cleared */
    private Project project;
    private String fname;
    private Scanner scanner;

    /** The node is fired in order to perform the action
     * @param activatedNodes - nodes
     */
    @Override
    protected void performAction(Node[] activatedNodes) {
        // MODE_EXACTLY_ONE guarantees a single activated node, so index 0 is the selected node.
        ProjectNode projectNode = activatedNodes[0].getLookup().lookup(ProjectNode.class);
        project = null;
        if (projectNode != null)
            project = projectNode.getLookup().lookup(Project.class);
        // The licence is checked before the null-project test, so viewer mode is reported even
        // when no project was found.
        Licenses.check();
        if (!Licenses.isValid(1)){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        if (project == null) return;
        // A project that already has terrain data is only offered clearing, never a new import;
        // both answers return here, so data is never appended to existing records.
        if (project.getTerrainData().size() > 0){
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation(
                    "Delete "+project.getTerrainData().size()+" terrain records?"
                    ,"Clear terrain data"
                    ,NotifyDescriptor.YES_NO_OPTION);
            Object resp = DialogDisplayer.getDefault().notify(nd);
            if (resp.equals(NotifyDescriptor.YES_OPTION))
                project.getTerrainData().clear();
            return;
        }
        
        FileDialog dial = new FileDialog(WindowManager.getDefault()
                .getMainWindow()
                ,"Open CSV file with coordinates to import"
                ,FileDialog.LOAD);
        dial.setFile("*.csv");
        dial.setVisible(true);
        // FileDialog returns null for the file and directory when the user cancels.
        fname = dial.getFile();
        final String dirname = dial.getDirectory();
        if (fname == null || dirname==null) return;
        // open a buffered stream to read the .csv file
        scanner = null;
        try {
            scanner = new Scanner(new BufferedInputStream(
                    new FileInputStream(new File(dirname+fname))
            ));
        } catch (FileNotFoundException ex) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(
                    "File "+dirname+fname+" not found",
                    NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
            return;
        }

        // The import runs on the project processor rather than the event thread, which keeps the
        // UI responsive; it gets copies of the fields, which a second import may change before
        // this one has run.
        final Project project = this.project;
        final String fname = this.fname;
        final Scanner scanner = this.scanner;
        Project.getProcessor().post(new Runnable() {
            private String message;
            private int message_type;

            @Override
            public void run() {
                ProgressHandle progress = ProgressHandleFactory.createHandle("Importing "+fname);
                progress.start();
                Import imp = new Import();
                // The import reports its outcome as a message string; null means there is nothing
                // to show.
                message = imp.importTerrainDataCSV(project,scanner);
                message_type = NotifyDescriptor.INFORMATION_MESSAGE;
                // A status of 1 from the import turns the result message into an error dialog.
                if (imp.status == 1)
                    message_type = NotifyDescriptor.ERROR_MESSAGE;
                if (message != null)
                    WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
                        @Override
                        public void run() {
                            NotifyDescriptor nd = new NotifyDescriptor.Message(
                                    message,
                                    message_type);
                            DialogDisplayer.getDefault().notify(nd);
                        }});
                progress.finish();
            }
        });
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    /**
     * The number of terrain records shown in the action name; 0 selects the import label.
     */
    private long dataSize = 0;

    /**
     * Returns the import label when dataSize is 0, otherwise the clear label with the count, e.g.
     * "(250)" for 250 records.
     */
    public String getName() {
        if (dataSize == 0)
            return NbBundle.getMessage(ImportTerrainDataCSV.class, "CTL_ImportTerrainData");
        return NbBundle.getMessage(ImportTerrainDataCSV.class, "CTL_ClearTerrainData")+" ("+dataSize+")";
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[] {
            ProjectNode.class
        };
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("stationsProcessing-user-terrain");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }

    public void setDatasize(int dataSize) {
        this.dataSize = dataSize;
    }
}
