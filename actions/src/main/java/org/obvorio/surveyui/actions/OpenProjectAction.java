package org.obvorio.surveyui.actions;

import java.awt.FileDialog;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.ProjectsTopComponent;
import org.obvorio.surveyui.nodes.ProjectSaveSupport;
import org.obvorio.surveyui.nodes.ProjectsChildren;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.actions.CallableSystemAction;

/**
 * Opens an existing project from a file or from a URL
 * and adds it into the projects list.
 * A progress indicator is shown while the project is read.
 *
 */
public final class OpenProjectAction extends CallableSystemAction implements Runnable{

    private static final long serialVersionUID = 1L;
    ProjectSaveSupport pss = new ProjectSaveSupport();
    Project project = null;
    String dirname,fname;
    URL content;
    boolean fromStream = false,sample = false;

    /** Asks for a project file and opens it in the background.
     */
    @Override
    public synchronized void performAction() {
        Licenses.check();
        JFrame frame = Lookup.getDefault().lookup(JFrame.class);
        FileDialog dial = new FileDialog(frame
                ,"Open project from file"
                ,FileDialog.LOAD);
        dial.setLocation(150,150);
        dial.setFile("*.fsp");
        dial.setVisible(true);
        // Reset so run() reads the chosen file rather than a URL left by an earlier open(URL,
        // boolean) call.
        fromStream = false;
        sample = false;
        fname = dial.getFile();
        dirname = dial.getDirectory();
        if (fname == null || dirname==null) return;
        final ProjectsTopComponent ptc = ProjectsTopComponent.getDefault();
        if (!ptc.isOpened()) ptc.open();
        // The file is read on the request processor so the dialog thread is not blocked.
        RequestProcessor.getDefault().post(this);
    }

    final static RequestProcessor processor = new RequestProcessor();

    /**
     * Reads a project from a URL synchronously on the calling thread; sample projects, and URLs
     * that name no file, get no file name.
     */
    public synchronized void open(URL content, boolean sample){
        this.content = content;
        fromStream = true;
        this.sample = sample;
        // The file name is that of the URL, not one left by an earlier open.
        File file = sample ? null : Utilities.toFile(content);
        dirname = "";
        fname = file == null ? null : file.getPath();
        run();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(OpenProjectAction.class, "CTL_OpenProjectAction");
    }

    private static final String OPEN_PROJECT_ICON_PATH = "org/obvorio/theme/icons/Folder.png";

    @Override
    protected String iconResource() {
        return OPEN_PROJECT_ICON_PATH;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("project");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }

    @Override
    public void run() {
        ProgressHandle handle = null;
        // Without a file name, the progress label is the last URL path segment with %20 decoded,
        // e.g. ".../My%20Survey.fsp" gives "My Survey.fsp".
        if (fname == null){
            String name = content.toExternalForm();
            name = name.substring(name.lastIndexOf("/")+1);
            name = name.replace("%20"," ");
            handle = ProgressHandleFactory.createHandle("Opening "+name);
        } else
            handle = ProgressHandleFactory.createHandle("Opening "+fname);
        // The progress indicator appears after 1 ms, practically at once.
        handle.setInitialDelay(1);
        handle.start();
        Licenses.check();
        // Reading a project fills this shared map, so it is replaced with an empty one before each
        // read.
        GravityReading.instrumentMapping = new FSPMap();
        project = null;
        try {
            if (fromStream)
                project = Project.readFromStream(content.openStream());
            else
                project = Project.read(dirname+fname);
        } catch (IOException ex) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(
                    "Error reading file: "
                    +dirname+fname,
                    NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
        }
        if (project != null && GravityReading.instrumentMapping.size()>0){
            // Walks the map in key order and assigns each instrument to the loop of the same name.
            for (Map.Entry<String,String> e = GravityReading.instrumentMapping.firstEntry()
            ;e!=null
            ;e = GravityReading.instrumentMapping.higherEntry(e.getKey())){
                project.getLoops().get(e.getKey()).setInstrument(e.getValue());
            }
        }
        // Release memory used by the GravityReading.instrumentMapping Map.
        GravityReading.instrumentMapping.clear();
        handle.finish();

        // After a failed read the mapping is already cleared and the progress finished, so
        // returning here leaves nothing open.
        if (project == null) return;

        // A sample project keeps no file name, so it is not bound to the URL it came from; nor
        // does a project from a URL that names no file.
        if (sample || fname == null)
            project.setFilename(null);
        else
            project.setFilename(dirname+fname);

        final ProjectsTopComponent ptc = ProjectsTopComponent.getDefault();
        ProjectsChildren projectsNodes = ptc.getProjects();
        FSPMap<String,Project> projects = projectsNodes.getProjectsList();
        // Add the project into the list
        projects.put(project.getName(), project);
        // Marks everything dirty so the loaded project is recalculated.
        project.dirtyAll();
        projectsNodes.propertyChange(new PropertyChangeEvent(
                project,"state",null,project));
    }

}
