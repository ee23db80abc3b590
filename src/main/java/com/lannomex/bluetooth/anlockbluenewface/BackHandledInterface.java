/*
 * Contract for handing the currently selected BackHandledFragment to its implementer.
 */
package com.lannomex.bluetooth.anlockbluenewface;

public interface BackHandledInterface {
	public abstract void setSelectedFragment(BackHandledFragment backHandledFragment);
}
