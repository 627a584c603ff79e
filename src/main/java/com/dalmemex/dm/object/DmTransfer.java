/*
 * A transfer event from addEvent, adding the passed id, stored as chaatznumber, to the inherited
 * action and time.
 */
package com.dalmemex.dm.object;

/**
 * Data Mining Object
 */
public class DmTransfer extends DalmemexInnerEvent {
	public String chaatznumber;

	public DmTransfer() {
		super();
		chaatznumber = "";
	}

	public String getChaatznumber() {
		return chaatznumber;
	}

	public void setChaatznumber(String chaatznumber) {
		this.chaatznumber = chaatznumber;
	}

}
