/*
 * Carries device facts for the report; googleplay holds the Play services check result as text.
 */
package com.dalmemex.dm.object;

/**
 * Data Mining Object
 */
public class DMosInfo {

	public String googleplay;

	public DMosInfo() {
		super();
		googleplay = "flase";
	}

	public String isGoogleplay() {
		return googleplay;
	}

	public void setGoogleplay(String googleplay) {
		this.googleplay = googleplay;
	}

}
