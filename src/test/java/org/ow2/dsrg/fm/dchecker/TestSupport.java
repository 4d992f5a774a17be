package org.ow2.dsrg.fm.dchecker;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.ow2.dsrg.fm.bptools.BPEventTableImpl;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.dchecker.architecture.DChPreprocessedArchitecture;

public class TestSupport {

	public static File write(String text) throws IOException {
		File f = File.createTempFile("dchecker", ".arch");
		f.deleteOnExit();
		Files.writeString(f.toPath(), text);
		return f;
	}

	public static ParsedArchitecture parse(String text) throws IOException {
		return new ParsedArchitecture(write(text).getPath());
	}

	/** The architecture composed as the server composes it. */
	public static DChPreprocessedArchitecture compose(String text) throws Exception {
		DChPreprocessedArchitecture a = new DChPreprocessedArchitecture(parse(text), new BPEventTableImpl());
		a.performTransformationChain(null, null);
		return a;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A protocol of count steps "PREFIX INTERFACE.stepI" joined by ';'. */
	public static String steps(String prefix, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= count; i++)
			sb.append(i > 1 ? " ; " : "").append(prefix).append("step").append(i);
		return sb.toString();
	}

	/** Components ITF1 and ITF2 that loop over count steps on ITF, the one emitting, the other taking them. */
	public static String loopPair(String itf, int count) {
		return "component " + itf + "1 = (" + steps("!" + itf + ".", count) + ")*\ncomponent " + itf + "2 = ("
				+ steps("?" + itf + ".", count) + ")*\nbind " + itf + "\n";
	}
}
