/*
 * Holds one file's hex UID string, name, index and a selected flag; getUidBytes decodes the UID
 * through ByteUtils.fromHex on every call, and activate and deactivate only set or clear the flag.
 */
package com.telmerex.bleplugin;

public class FileEntry {

	private boolean active;
	private String uid;
	private String name;
	private int index;

	public boolean isActive() {
		return active;
	}
	
	public void activate() {
		active = true;
	}
	
	public void deactivate() {
		active = false;
	}
	
	public String getUid() {
		return uid;
	}

	public byte[ ] getUidBytes() {
		return  ByteUtils.fromHex(uid);
	}	
	
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
}
