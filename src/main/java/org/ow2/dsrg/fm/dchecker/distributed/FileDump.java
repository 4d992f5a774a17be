/*
 * Writes the explored graph to a text file as a UserHandler, one line per node and one per
 * spanning edge, with each state rendered by PreprocessedArchitecture.stateId. Plain edges are
 * dropped, and finish closes the file.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.io.FileWriter;
import java.io.IOException;

import org.ow2.dsrg.fm.bptools.architecture.PreprocessedArchitecture;

public class FileDump implements UserHandler {
    FileWriter fw;
    /**
     * Line buffer reused for each record and reset to empty after writing.
     */
    StringBuffer sb;

    /**
     * A failure to open the file is only printed, not thrown; nothing is written then.
     */
    public FileDump(String fName) {
        try {
            fw = new FileWriter(fName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        sb = new StringBuffer();
    }

    public void edge(int[] src, int[] target) {
    }

    public void spanningEdge(int[] src, int[] target) {
        // When the file could not be opened, every callback returns without doing anything.
        if (fw == null) return;
        sb.append("edge:");
        PreprocessedArchitecture.stateId(src, sb);
        sb.append("->");
        PreprocessedArchitecture.stateId(target, sb);
        sb.append('\n');
        // A write failure is printed and the record is dropped; later records are still attempted.
        try {
            fw.write(sb.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        sb.setLength(0);
    }

    public void node(int[] node) {
        if (fw == null) return;
        sb.append("node:");
        PreprocessedArchitecture.stateId(node, sb);
        sb.append('\n');
        try {
            fw.write(sb.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        sb.setLength(0);
    }

    public void finish() {
        if (fw == null) return;
        try {
            fw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    public void init() {
    }
}
