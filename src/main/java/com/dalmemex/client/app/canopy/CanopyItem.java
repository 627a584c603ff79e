package com.dalmemex.client.app.canopy;

import android.text.TextUtils;

import com.dalmemex.client.controller.account.CanopyInfo;

import java.io.File;

/**
 * Adds a local id, an optional file and a gif flag to the key and cover image handled by
 * CanopyInfo.
 */
public final class CanopyItem extends CanopyInfo {
	/**
	 * id
	 */
	private int id;
	/**
	 * file
	 */
	private File file ;
	/**
	 * gif
	 */
	private boolean gif;

	/**
	 * constructor
	 * 
	 * @param id
	 */
	public CanopyItem(final int id) {
		this(id, null, null, null);
	}

	/**
	 * constructor
	 * 
	 * @param id
	 * @param file 
	 * @param key 
	 * @param coverImg 
	 */
	public CanopyItem(final int id, final File file, final String key, final String coverImg) {
		super(key, coverImg);

		this.id = id;
		this.file = file;

		// The file name decides when a file is set. Otherwise the cover image decides. The match
		// is case-sensitive, so ".GIF" gives false. A null or empty cover image leaves the flag
		// false.
		if (file != null) {
			gif = file.getName().endsWith(".gif");
		} else {
			if (!TextUtils.isEmpty(coverImg)) {
				this.gif = coverImg.endsWith(".gif");
			}	
		}
	}

	/**
	 * copy constructor
	 * 
	 * @param item
	 */
	public CanopyItem(final CanopyItem item) {
		// The gif flag is derived again, not copied. A value set through setGif survives only if
		// the file or url still ends in ".gif".
		this(item.id, item.file, item.key, item.url);
	}

	/**
	 * has file
	 * 
	 * @return
	 */
	public boolean hasFile() {
		return file != null;
	}

	/**
	 * has key
	 * 
	 * @return
	 */
	public boolean hasKey() {
		return !TextUtils.isEmpty(key);
	}

	@Override
	public String toString() {
		// The format is id/path/gif/key/url. A missing file prints null.
		return id + "/" + (file == null ? null : file.getPath()) + "/" + gif + "/" + key + "/" + url;
	}

	/**
	 * get id
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * set id
	 * 
	 * @param id
	 *            id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * get file
	 * 
	 * @return the file
	 */
	public File getFile() {
		return file ;
	}
	
	/**
	 * set file
	 * 
	 * @param file
	 */
	public void setFile(File file) {
		// Does not update the gif flag. Call setGif to keep the two consistent.
		this.file = file;
	}
	
	/**
	 * is gif
	 * 
	 * @return
	 */
	public boolean isGif() {
		return gif;
	}
	
	/**
	 * set gif
	 */
	public void setGif(boolean gif) {
		this.gif = gif;
	}
}
