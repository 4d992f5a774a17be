/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. A PrintStream on a file, which the graphs are written to in DOT.
 */
package org.ow2.dsrg.fm.bptools.util;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class DOTPrintStream extends PrintStream {
	public DOTPrintStream(String fileName) throws FileNotFoundException {
		super(fileName);
	}
}
