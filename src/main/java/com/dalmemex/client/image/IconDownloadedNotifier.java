/*
 * Tells an observer Handler that a contact's icon was updated: the observer registers a Handler
 * and a message id, and subclasses call notifyIconUpdated with the contactJid.
 */
package com.dalmemex.client.image;

import android.os.Handler;
import android.os.Message;

public class IconDownloadedNotifier {
	private Handler observerHandler;
	private int iconUpdatedMsgId;
	
	public IconDownloadedNotifier() {
		this.observerHandler = null;
		this.iconUpdatedMsgId = -1;
	}
	
	public void setObserverHandler( Handler obHandler ) {
		this.observerHandler = obHandler;
	}
	
	public void setMsgIdIconUpdated( int msgId ) {
		this.iconUpdatedMsgId = msgId;
	}

	/**
	 * With no Handler nothing is sent; with no message id set, what is -1. Delivery happens on the
	 * Handler's own thread.
	 */
	protected void notifyIconUpdated( String contactJid ) {
		if ( this.observerHandler != null ) {
			Message msg = new Message();
			msg.what = this.iconUpdatedMsgId;
			msg.obj = contactJid;
			this.observerHandler.sendMessage( msg );
		};
	}

}
