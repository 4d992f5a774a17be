/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. Holds the server's settings, set from its command line.
 */
package org.ow2.dsrg.fm.bptools;

public class Preferences {
	public enum Splitting { Static, Hash, Dynamic }

	private static Splitting splitting = Splitting.Static;
	private static String dumpNFSM, dumpDFSM;

	public static Splitting getSplitting() {
		return splitting;
	}

	public static void setSplitting(Splitting s) {
		splitting = s;
	}

	/** File for the DOT dump of each component's NFSM; null: no dump. */
	public static String getDumpNFSM() {
		return dumpNFSM;
	}

	public static void setDumpNFSM(String fileName) {
		dumpNFSM = fileName;
	}

	/** File for the DOT dump of each component's DFSM; null: no dump. */
	public static String getDumpDFSM() {
		return dumpDFSM;
	}

	public static void setDumpDFSM(String fileName) {
		dumpDFSM = fileName;
	}
}
