package com.dalmemex.dm.object;

/**
 * Data Mining Object
 */
public class DmRegister extends DalmemexInnerEvent {
	public String phonenumber;

	public DmRegister() {
		super();
		phonenumber = "";
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

}
