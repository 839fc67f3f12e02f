/*
 * Makes a loop's HTML report and its text and CSV exports from the example project, then reads the
 * files back. Each action's fname is set directly, which skips its file dialog; ReportDisplayer
 * then hands the report to the action's setReport, which writes that file. written waits for a
 * file to fill, since reports may be written in the background. Other tests check that write
 * failures reach the status line, that calls made for a loop still being computed return, and that
 * stations whose line and name join to the same text are counted apart.
 */
package org.obvorio.surveyui.reports;

import java.io.File;
import java.nio.file.Files;
import static org.junit.Assert.*;
import org.junit.Test;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.LoopNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.awt.StatusDisplayer;

/** The loop report and the loop's exports, made as the report tab's popup makes them. */
public class ReportsTest {

    /** The README's example, opened and recalculated as the program opens it. */
    static Project example() throws Exception {
        Project p = Project.read("../example/example.fsp");
        p.dirtyAll();
        // Polls every 50 ms until recalculation ends; there is no timeout.
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(50);
        }
        return p;
    }

    /** The file's text once the background report has written it. */
    static String written(File f) throws Exception {
        // 100 polls of 100 ms give up to 10 s; after that, whatever the file holds is returned,
        // empty text included.
        for (int i = 0; i < 100 && f.length() == 0; i++) {
            Thread.sleep(100);
        }
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void loopReportIsSavedAndExportedAsTextAndCsv() throws Exception {
        Project p = example();
        LoopNode loop = new LoopNode(new ProjectNode(p), p.getLoops().get("20250512a"));
        File dir = Files.createTempDirectory("reports").toFile();
        SaveReportAction save = new SaveReportAction(loop);
        // Set by hand, as actionPerformed would set it from the file dialog.
        save.fname = new File(dir, "report.html").getPath();
        new ReportDisplayer(save).makeReport(loop);
        ExportReportAction text = new ExportReportAction(loop);
        text.fname = new File(dir, "report.txt").getPath();
        new ReportDisplayer(text).makeReport(loop);
        ExportReportCSVAction csv = new ExportReportCSVAction(loop);
        csv.fname = new File(dir, "report.csv").getPath();
        new ReportDisplayer(csv).makeReport(loop);

        String html = written(new File(save.fname));
        assertTrue(html.contains("Solved (s.d.&nbsp;=&nbsp;0.005&nbsp;mGal)"));
        assertTrue(html.contains("WGS 84 / UTM zone 34N"));
        assertTrue(html.contains("<th>Geodetic latitude</th>"));
        assertTrue(html.contains("BASE ") && html.contains("REP "));
        // The text export separates lines with CR LF.
        String[] rows = written(new File(text.fname)).split("\r\n");
        assertTrue(rows[0].startsWith("Project: \tExample survey\tLoop: \t20250512a"));
        // three header lines, a blank line, the column names, then the five stations read
        assertEquals(5 + 5, rows.length);
        assertTrue(rows[5].startsWith("1\t0\t48.70000000\t19.10000000\t360199.756\t"));
        // Row 7 of the CSV export, split at the commas.
        String[] station2 = written(new File(csv.fname)).split("\r\n")[7].split(",");
        assertEquals("2", station2[1]);
        assertEquals("2", station2[7]);
        assertEquals("980854.003", station2[8]);
        dir.delete();
    }

    @Test
    public void fileThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        Project p = example();
        LoopNode loop = new LoopNode(new ProjectNode(p), p.getLoops().get("20250512a"));
        // a folder can't be written as a file
        File dir = Files.createTempDirectory("reports").toFile();
        SaveReportAction save = new SaveReportAction(loop);
        // A folder's path can't be opened as an output file, so every setReport fails with an
        // IOException.
        save.fname = dir.getPath();
        // setReport is called directly, so the status text is already set when it is checked.
        save.setReport("<html></html>");
        assertTrue(StatusDisplayer.getDefault().getStatusText().startsWith("Can't write " + dir));
        ExportReportAction text = new ExportReportAction(loop);
        text.fname = dir.getPath();
        text.setReport("text");
        assertTrue(StatusDisplayer.getDefault().getStatusText().startsWith("Can't write " + dir));
        ExportReportCSVAction csv = new ExportReportCSVAction(loop);
        csv.fname = dir.getPath();
        csv.setReport("csv");
        assertTrue(StatusDisplayer.getDefault().getStatusText().startsWith("Can't write " + dir));
        dir.delete();
    }

    @Test
    public void callsMadeWhileTheLoopIsComputedAreDroppedAtOnce() throws Exception {
        Project p = example();
        LoopNode node = new LoopNode(new ProjectNode(p), p.getLoops().get("20250512a"));
        // A new loop marked dirty is treated as one still being computed.
        Loop waiting = new Loop();
        waiting.setDirty(true);
        SaveReportAction save = new SaveReportAction(node);
        save.fname = File.createTempFile("report", ".html").getPath();
        LoopReport report = new LoopReport(save);
        report.make(p, waiting);
        ExportReportAction text = new ExportReportAction(node);
        text.fname = File.createTempFile("report", ".txt").getPath();
        LoopExport export = new LoopExport(text);
        export.make(p, waiting, false);
        Thread.sleep(500);
        // The repeat calls run on their own threads, each joined for at most 2 s; a thread still
        // alive after that counts as blocked.
        Thread again = new Thread(() -> report.make(p, waiting));
        again.start();
        again.join(2000);
        Thread exportAgain = new Thread(() -> export.make(p, waiting, false));
        exportAgain.start();
        exportAgain.join(2000);
        boolean blocked = again.isAlive() || exportAgain.isAlive();
        // The loop is marked clean before the assert, so blocked threads can finish even if the
        // test fails.
        waiting.setDirty(false);
        assertFalse(blocked);
        // Both files end up with the no-data text.
        assertTrue(written(new File(save.fname)).contains("No gravity data available."));
        assertTrue(written(new File(text.fname)).contains("No gravity data available."));
        new File(save.fname).delete();
        new File(text.fname).delete();
    }

    @Test
    public void stationsWhoseLineAndNameJoinAlikeAreBothListed() throws Exception {
        Project p = example();
        // line 12, station 1 and line 1, station 21 are both read in this loop
        p.getLines().get("2").setName("12");
        p.getLines().get("1").getStations().getStations().get("0").setName("21");
        LoopNode loop = new LoopNode(new ProjectNode(p), p.getLoops().get("20250513a"));
        File dir = Files.createTempDirectory("reports").toFile();
        SaveReportAction save = new SaveReportAction(loop);
        save.fname = new File(dir, "report.html").getPath();
        new ReportDisplayer(save).makeReport(loop);
        ExportReportAction text = new ExportReportAction(loop);
        text.fname = new File(dir, "report.txt").getPath();
        new ReportDisplayer(text).makeReport(loop);

        // All seven stations are counted, neither of the two lost to the other.
        assertTrue(written(new File(save.fname)).contains("No. of stations:</th><td>7"));
        String export = written(new File(text.fname));
        assertTrue(export.contains("No. of stations: \t7\t"));
        // Each of the two stations gets its own row, with its line and name in separate columns.
        assertTrue(export.contains("\r\n1\t21\t") && export.contains("\r\n12\t1\t"));
        new File(save.fname).delete();
        new File(text.fname).delete();
        dir.delete();
    }
}
