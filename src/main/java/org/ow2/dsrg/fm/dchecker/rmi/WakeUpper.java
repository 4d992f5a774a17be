package org.ow2.dsrg.fm.dchecker.rmi;

public class WakeUpper extends Thread {
	private Object toWakeUp;
	private boolean end;

	public WakeUpper(String name, Object toWake) {
		super(name);
		toWakeUp = toWake;
		this.end = false;
	}

	/**
	 * Each notify on this object that comes while it waits is turned into one notify on toWakeUp;
	 * one that comes while it is not waiting is lost, so the waiter must not wait untimed. finish()
	 * still causes one last notify on toWakeUp before the loop exits.
	 */
	public void run() {
		while (!end) {
			synchronized (this) {
				try {
					// end is read under the lock that finish() takes, so a finish() that came
					// before is not waited for.
					if (!end)
						this.wait();
				} catch (InterruptedException e) {
				}
			}
			synchronized (toWakeUp) {
				toWakeUp.notify();
			}
		}
	}

	public synchronized void finish() {
		this.end = true;
		this.notify();
	}
}
