package org.obvorio.surveyui.graphics;

import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.obvorio.surveyui.nodes.LineNode;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 * An action which uses File dialog in Java AWT to select target file and writes
 * current graph out in PNG format.
 */
class SaveLineGraphAction extends AbstractAction {
    private LineGraphTopComponent plot;

    /**
     * Construct the action
     * @param plot chart to save
     */
    public SaveLineGraphAction(LineGraphTopComponent plot) {
        this.plot = plot;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LineNode node = plot.lineNode;
        JFrame frame = Lookup.getDefault().lookup(JFrame.class);
        FileDialog dial = new FileDialog(frame, "Saving line plot "+node.getName(), FileDialog.SAVE );
        dial.setLocation(150, 150);
        dial.setFile(node.getName()+"_profile.png");
        dial.setVisible(true);
        // getFile is null when the dialog was cancelled, and nothing is written.
        if (dial.getFile() == null) return;
        // The path is built by plain concatenation of the chosen directory and file name.
        save(new File(dial.getDirectory()+dial.getFile()));
    }

    /**
     * Writes the plot to the chosen file as PNG.
     * @param file the file chosen in the dialog
     */
    void save(File file) {
        // The image has the component's current on-screen size and alpha, and paint draws the
        // graph into it.
        final BufferedImage bi = new BufferedImage(plot.getWidth(), plot.getHeight(), 
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D graphics = bi.createGraphics();
        plot.paint(graphics);
        graphics.dispose();
        try {
            ImageIO.write(bi, "png", file);
        } catch (IOException ex) {
            // A write failure is only reported through the platform's exception handler.
            Exceptions.printStackTrace(ex);
        }
    }
}
