/*
 * Appends a new gravity reading to the selected loop, one minute after the loop's latest reading.
 * performAction needs at least one instrument in the project and creates the loop's readings
 * holder on first use. It fills in the time, line and station, stores the reading keyed by its
 * time, and fires "AddNode" on the loop with the reading as the new value.
 */
package org.obvorio.surveyui.actions;

import java.util.Date;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.GravityReadings;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 *  This action allows adding a new reading into a loop
 */
public final class AddNewReadingAction extends CookieAction {
    
    
    protected void performAction(Node[] activatedNodes) {
        Licenses.check();
        if (!Licenses.isValid(1) ){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        Project project = activatedNodes[0].getLookup().lookup(Project.class);
        Loop loop = activatedNodes[0].getLookup().lookup(Loop.class);
        // With no instrument the status bar shows "No instrument." and no reading is made.
        if (project.getInstruments().getInstruments().size()<1) {
            StatusDisplayer.getDefault().setStatusText("No instrument.");
            return;
        }
        
        GravityReading reading = new GravityReading();
        reading.setLoop(loop);
        if (loop.getReadings() == null) loop.setReadings(new GravityReadings());
        Date datetime = new Date();
        // An empty loop starts from the current time shifted by the project's GMT difference: 2
        // hours adds 2 × 3,600,000 = 7,200,000 ms.
        datetime.setTime((long)(datetime.getTime() + project.getGmtDiffHours() * 60F * 60F * 1000F));
        String instrument = null;
        String line = "";
        String station = "";
        String description = "";
        
        // Readings are keyed and ordered by time, so lastEntry is the latest one. Adding 60,000 ms
        // puts the new key one minute after it, and the new reading takes over that reading's line
        // and station.
        if (loop.getReadings().getReadings().size() > 0){
            GravityReading lastReading=loop.getReadings().getReadings().lastEntry().getValue();
            long dt = lastReading.getDatetime().getTime();
            datetime.setTime(dt + 60000L);
            instrument = loop.getInstrument();
            line = lastReading.getLine();
            station = lastReading.getStation();
        }
        reading.setDatetime(datetime);
        
        reading.setLine(line);
        reading.setStation(station);
        reading.setDescription(description);
        // A reading already stored under the same time would be replaced by this put.
        loop.getReadings().getReadings().put(reading.getDatetime(), reading);
        loop.getChangeSupport().firePropertyChange("AddNode",null,reading);
        
    }
    
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }
    
    public String getName() {
        return NbBundle.getMessage(AddNewReadingAction.class, "CTL_AddNewReadingAction");
    }
    
    protected Class[] cookieClasses() {
        return new Class[]{Loop.class};
    }
    
    protected String iconResource() {
        return "org/obvorio/theme/icons/Overlay-add.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("loopsProcessing-reading-pars");
    }

    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }

    
}
