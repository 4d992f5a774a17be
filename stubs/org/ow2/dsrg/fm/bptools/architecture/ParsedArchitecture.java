/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. An architecture read from a file of lines
 *   # a comment runs to the end of the line
 *   component NAME = PROTOCOL
 *   bind INTERFACE
 */
package org.ow2.dsrg.fm.bptools.architecture;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedArchitecture implements Serializable {
	private static final Pattern COMPONENT = Pattern.compile("component\\s+(\\w+)\\s*=\\s*(.*)");
	private static final Pattern BIND = Pattern.compile("bind\\s+(\\w+)");

	final List<String> componentNames = new ArrayList<String>();
	final List<String> protocols = new ArrayList<String>();
	final List<String> binds = new ArrayList<String>();

	/** A syntax error is an IOException whose message names the file and the line. */
	public ParsedArchitecture(String fileName) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String line;
			for (int number = 1; (line = in.readLine()) != null; number++) {
				int comment = line.indexOf('#');
				line = (comment < 0 ? line : line.substring(0, comment)).trim();
				Matcher component = COMPONENT.matcher(line), bind = BIND.matcher(line);
				if (component.matches()) {
					try {
						new Protocol(component.group(2));
					} catch (ParseException e) {
						throw new IOException(fileName + " line " + number + ": " + e.getMessage());
					}
					componentNames.add(component.group(1));
					protocols.add(component.group(2));
				} else if (bind.matches()) {
					binds.add(bind.group(1));
				} else if (!line.isEmpty()) {
					throw new IOException(fileName + " line " + number
							+ ": expected 'component NAME = PROTOCOL' or 'bind INTERFACE'");
				}
			}
		}
		if (componentNames.isEmpty())
			throw new IOException(fileName + ": no component");
	}
}
