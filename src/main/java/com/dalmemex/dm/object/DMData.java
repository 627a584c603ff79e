/*
 * Holds everything ReportUtils collects: app metadata plus lists of invitations, register and
 * transfer events, and per-phone resources, which Gson writes to and reads from JSON through its
 * public fields.
 */
package com.dalmemex.dm.object;

import java.util.ArrayList;

/**
 * Data Mining Object
 */
public class DMData {
	/**
	 * The public field names become JSON keys, so renaming one changes the stored and reported
	 * format and leaves previously saved values for that field unread.
	 */
	public String os;

	public String version;

	public String channel;

	public String jid;

	public ArrayList<Invation> invitation;

	public ArrayList<DmRegister> register;

	public ArrayList<DmTransfer> transfer;

	public ArrayList<DMResource> resources;

	public DMosInfo os_info;

	/**
	 * Every list starts empty and non-null so ReportUtils can append without checks; Gson uses
	 * this constructor when reading, so fields absent from stored JSON keep these defaults.
	 */
	public DMData() {
		super();
		os = "android";
		version = "";
		channel = "";
		jid = "";
		invitation = new ArrayList<Invation>();
		register = new ArrayList<DmRegister>();
		transfer = new ArrayList<DmTransfer>();
		resources = new ArrayList<DMResource>();
		os_info = new DMosInfo();
	}

	/**
	 * The lists are stored as passed, not copied, while os_info always starts as a new default
	 * DMosInfo.
	 */
	public DMData(String os, String version, String channel, String jid,
			ArrayList<Invation> invitation, ArrayList<DmRegister> register,
			ArrayList<DmTransfer> transfer, ArrayList<DMResource> resources) {
		super();
		this.os = os;
		this.version = version;
		this.channel = channel;
		this.jid = jid;
		this.invitation = invitation;
		this.register = register;
		this.transfer = transfer;
		this.resources = resources;
		this.os_info = new DMosInfo();
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public ArrayList<Invation> getInvitation() {
		return invitation;
	}

	public void setInvitation(ArrayList<Invation> invitation) {
		this.invitation = invitation;
	}

	public ArrayList<DmRegister> getRegister() {
		return register;
	}

	public void setRegister(ArrayList<DmRegister> register) {
		this.register = register;
	}

	public ArrayList<DmTransfer> getTransfer() {
		return transfer;
	}

	public void setTransfer(ArrayList<DmTransfer> transfer) {
		this.transfer = transfer;
	}

	public ArrayList<DMResource> getResources() {
		return resources;
	}

	public void setResources(ArrayList<DMResource> resources) {
		this.resources = resources;
	}

	public DMosInfo getOsInfo() {
		return os_info;
	}

	public void setOsInfo(DMosInfo os_info) {
		this.os_info = os_info;
	}

}
