/*
 * Records nanoTime marks for the phases of one run and reports each phase length in seconds with
 * three decimals. start must be called first, since it clears the later marks.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

public class TimeStamps {
	long start;
	long areasPrepared;
	long clientsInitialized;
	long checkingComplete;

	void start() {
		start = System.nanoTime();
		areasPrepared = 0;
		clientsInitialized = 0;
		checkingComplete = 0;
	}

	void areasPrepared() {
		areasPrepared = System.nanoTime();
	}

	void clientsInitialized() {
		clientsInitialized = System.nanoTime();
	}

	void checkingComplete() {
		checkingComplete = System.nanoTime();
	}

	public String report() {
		StringBuilder sb = new StringBuilder();
		sb.append("FSM Creation: ");
		sb.append(nanoDifference(start, areasPrepared));
		sb.append(" Client initialization: ");
		sb.append(nanoDifference(areasPrepared, clientsInitialized));
		sb.append(" Checking: ");
		sb.append(nanoDifference(clientsInitialized, checkingComplete));
		sb.append(" Total: ");
		sb.append(nanoDifference(start, checkingComplete));
		return sb.toString();
	}

	/**
	 * Truncates rather than rounds: a difference of 2,345,678,901 ns gives sec 2 and mili 345,
	 * printed as 2.345.
	 */
	String nanoDifference(long s, long f) {
		long diff = f - s;
		long mili = (diff / 1000000) % 1000;
		long sec = (diff / 1000000000);

		return Long.toString(sec) + "." + String.format("%03d", mili);
	}
}
