/*
 * Receives finished report HTML and supplies the node it describes.
 */
package org.obvorio.surveyui.reports;

import org.openide.nodes.Node;

public interface ReportTarget {
    
    public void setReport(String report);
    
    public Node getNode();
    
}
