package com.dalmemex.dm.object;

import java.util.Date;

/**
 * Data Mining Object: an event with its action (InnerEventAction) and time
 */
public class DalmemexInnerEvent {
	public String action;

	public Date time;

	public DalmemexInnerEvent() {
		super();
		action = "";
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setTime(Date time) {
		this.time = time;
	}

}
