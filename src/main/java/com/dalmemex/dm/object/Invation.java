/*
 * One SMS invitation entry: the number it targets and a running count that addRecord raises by
 * each call's num.
 */
package com.dalmemex.dm.object;

/**
 * Data Mining Object
 */
public class Invation {
	public String number;

	public int invitecount;

	public Invation(String number, int invitecount) {
		super();
		this.number = "";
		this.invitecount = 0;
		this.number = number;
		this.invitecount = invitecount;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getInvitecount() {
		return invitecount;
	}

	public void setInvitecount(int invitecount) {
		this.invitecount = invitecount;
	}

}
