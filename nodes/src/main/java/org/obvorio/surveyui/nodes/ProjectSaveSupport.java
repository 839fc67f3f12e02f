package org.obvorio.surveyui.nodes;

import java.awt.EventQueue;
import java.beans.ExceptionListener;
import java.io.IOException;
import java.util.ArrayList;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Project;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.RequestProcessor;

/**
 * Queues project saving requests as they are pushed in and writes the
 * appropriate project files one after another. The writing occurs in a
 * separate thread leaving the UI responsive. The queue is shared by all
 * instances.
 */
public class ProjectSaveSupport implements Runnable, ExceptionListener {
    
    private static volatile ArrayList<ProjectNode> writeQueue = 
            new ArrayList<ProjectNode>();
    private static volatile boolean isWriting = false;

    /**
     * Method pushes the Project Node object into the writer queue
     * @param pn reference to the Project Node
     * @return true if successful
     */
    public boolean write(ProjectNode pn) {
        Licenses.check();
        // The queue and the flag are shared by all instances, so they are guarded by the class.
        synchronized (ProjectSaveSupport.class) {
            writeQueue.add(pn);
            // Only the first push after the queue has drained posts a task; later pushes join the
            // running loop, which rechecks the queue size on every pass.
            if (!isWriting) {
                isWriting = true;
                RequestProcessor.getDefault().post(this);
            }
        }
        return true;
    }

    /**
     * Indicates if writing thread is running
     * @return true if writing thread is running
     */
    public synchronized boolean isWriting() {
        return isWriting;
    }

    @Override
    public void run() {
        // Writing files and showing error dialogs block, so this runs only on a RequestProcessor
        // thread and never on the event thread.
        if (EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Don't call in Event thread");
        }
        ProgressHandle handle = ProgressHandleFactory.createHandle(
                "Saving ");
        Project p;
        ProjectNode pn;
        int size = writeQueue.size();
        handle.start(size);
        while (true) {
            // The empty queue is found and the flag cleared under the lock of write(), so a push
            // either joins this loop or posts a new task.
            synchronized (ProjectSaveSupport.class) {
                if (writeQueue.isEmpty()) {
                    isWriting = false;
                    break;
                }
                pn = writeQueue.get(0);
            }
            p = pn.getLookup().lookup(Project.class);
            handle.switchToDeterminate(size);
            handle.setDisplayName("Saving "+p.getName());
            // Progress counts finished entries: with 3 queued at the start and 2 left, it reports
            // 1.
            handle.progress(size-writeQueue.size());
            try {
                p.write();
                // Only a written project is marked saved; a failed one keeps its save cookie.
                pn.contentSaved();
            } catch (IOException ex) {
                NotifyDescriptor nd = new NotifyDescriptor.Message(
                        "Can't write"+p.getFilename()+"!\n Reason: "+ex,
                        NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
            }
            // The entry is removed only after the write attempt, so a failed write is reported
            // once and never retried.
            synchronized (ProjectSaveSupport.class) {
                writeQueue.remove(0);
            }
        }
        handle.finish();
    }

    @Override
    public void exceptionThrown(Exception e) {
        e.printStackTrace();
    }
}
