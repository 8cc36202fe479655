/*
 * Tracks which catalog files are active by keeping each active FileEntry in entries and its
 * decoded UID bytes in uids. It switches the matching project on or off through BleManager, using
 * the integer that ByteUtils.hexToInt derives from the hex UID. With a name, activate and
 * deactivate look the file up in the FileStore catalog by name and index; with null, they act on
 * the whole catalog listing or on every active entry. In preselect communication mode one entry
 * also carries the selected flag, and findFile returns that entry for UIDs whose bytes after the
 * fourth are zero.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.util.ArrayList;

public class FileRegistry {

	private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
	private FileStore catalog = new FileStore();
	private ArrayList<byte[]> uids = new ArrayList<byte[]>();

	private FileRegistry() {
	}

	// Holder
	private static volatile FileRegistry instance = null;

	// Singleton Pattern
	public static FileRegistry getInstance() {
		// Double-checked locking: the volatile field lets the unlocked check see a fully built
		// registry, and the second check under the class lock stops two threads that both saw null
		// from each creating one.
		if (instance == null) {
			synchronized (FileRegistry.class) {
				if (instance == null) {
					instance = new FileRegistry();
				}
			}
		}
		return instance;
	}

	public synchronized void activate(String name, int index) throws PluginException {

		if (name != null) {
			FileEntry matched = catalog.findByNameAndIndex(name, index);

			if (matched == null) {
				throw new PluginException(-100, "File to activate not found.");
			}

			// A file that is already active is neither re-added nor re-enabled, but it is still
			// preselected below, so activating it again only moves the selection.
			FileEntry active = findFileByUid(matched.getUid());
			if (active == null) {				
				active = new FileEntry();
				active.setUid(matched.getUid());
				active.setName(name);
				active.setIndex(index);

				entries.add(active);
	
				// The local reference lets the catch remove this same array; List.remove compares
				// arrays by identity, and this is the instance that was added.
				byte[] uid = ByteUtils.fromHex(active.getUid());			
				uids.add(uid);
				
				int projectNr = ByteUtils.hexToInt(matched.getUid());
				
				try {
					if (!BleManager.getInstance().activateDevice(projectNr)) {
						throw new PluginException(-200, "Enabling project nr. " + projectNr + " failed");
					}
				} catch (Exception e) {
					// The project was not enabled, so the file is not listed as active.
					entries.remove(active);
					uids.remove(uid);
					throw new PluginException(e);
				}
			}
			
			if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {				
				preselectFile(active);
			} 
		} else {
			// use fileStore to activate
			ArrayList<FileEntry> listed = catalog.listEntries();

			if (listed == null) {
				throw new PluginException(-200, "Inventory failed.");
			}

			boolean allOk = true;

			// The previous active set is dropped before the listing is enabled, so an entry whose
			// project reports false stays listed and only the whole call fails with -200.
			entries.clear();
			uids.clear();

			for (FileEntry it : listed) {
				entries.add(it);

				byte[] uid = ByteUtils.fromHex(it.getUid());
				uids.add(uid);
				
				// preselectFile clears every active entry's flag before setting this one, so after
				// the loop the last listed entry is the selected one.
				if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {				
					preselectFile(it);
				} 
				
				int projectNr = ByteUtils.hexToInt(it.getUid());
				try {
					if (!BleManager.getInstance().activateDevice(projectNr)) {
						allOk = false;
					}
				} catch (Exception e) {
					entries.remove(it);
					uids.remove(uid);
					throw new PluginException(e);
				}
			}

			if (!allOk) {
				throw new PluginException(-200, "Enabling at least one of the projects failed");
			}
		}
	}
	

	public synchronized void deactivate(String name, int index) throws PluginException {

		if (name != null) {
			FileEntry matched = catalog.findByNameAndIndex(name, index);

			if (matched == null) {
				throw new PluginException(-100, "File to deactivate not found.");
			}
			
			FileEntry active = findFileByUid(matched.getUid());
			if (active != null) {
				//deleting from active files list
				entries.remove(active);
	
				//deleting from uid list
				int containedIndex = indexOfUid(ByteUtils.fromHex(active.getUid()));
				// The index comes from comparing bytes because fromHex returns a new array, which
				// identity-based List.remove would not find.
				if (containedIndex >= 0) {
					uids.remove(containedIndex);
				}
				
				//checking if it was the last file with this project id
				boolean lastRemoved = true;
				int projectNr = ByteUtils.hexToInt(active.getUid());
				// Different UIDs can yield the same project number, so the project stays enabled
				// while any remaining entry shares it; for example, with two entries giving 7,
				// removing one leaves project 7 enabled.
				for (FileEntry it : entries) {
					if (ByteUtils.hexToInt(it.getUid()) == projectNr) {
						//file with same project number still in the file list
						lastRemoved = false; 
						break;
					}
				}			
				
				if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {				
					deselectFile(active);
				}					
							
				if (lastRemoved) {
					//deactivating project on the SE
					try {
						if (!BleManager.getInstance().disableDevice(projectNr)) {
							throw new PluginException(-200, "Disabling project nr. " + projectNr + " failed");
						}
					} catch (SeConnectionException e) {
						throw new PluginException(e);
					}
				}
			}
			
		} else {
			// deactivate all active files
			boolean allOk = true;
			// Each entry makes its own disableDevice call, so a project shared by several entries
			// is disabled once per entry; on any failure the lists are left unchanged.
			for (FileEntry it : entries) {
				int projectNr = ByteUtils.hexToInt(it.getUid());
				try {
					if (!BleManager.getInstance().disableDevice(projectNr)) {
						allOk = false;
					}
				} catch (Exception e) {
					throw new PluginException(e);
				}
			}
			
			if (!allOk) {
				throw new PluginException(-200, "Disabling at least one of the projects failed");
			}
			
			entries.clear();
			uids.clear();
		}
	}

	public FileEntry findFile(byte[] uid) {
		// a 16 byte UID whose bytes after the first four are all zero selects the active file
		boolean certifiedNullTerminated = false;

		// Example: 00 00 00 2A followed by twelve zero bytes selects the active file, while a
		// nonzero byte from index 4 on, or any length other than 16, falls back to a lookup by
		// hex.
		if(uid.length == 16) {
			int i = 4; // start at index 4
			boolean fine = true;
			for (; i < uid.length; i++) {
				if(uid[i] != 0) {
					fine = false;
					break;
				}
			}
			
			if(fine) {
				certifiedNullTerminated = true;				
			}
		}
		
		if (certifiedNullTerminated) {
			return findActiveFile();
		} else {
			return findFileByUidBytes(uid);
		}
	}
	
	public synchronized FileEntry findFileByUid(String uid) {
		for (FileEntry candidate : entries) {
			if (candidate.getUid().equals(uid)) {
				return candidate;
			}
		}

		return null;
	}
	
	public FileEntry findFileByUidBytes(byte[] uid) {	
		return findFileByUid(ByteUtils.toHex(uid));
	}
	
	/**
	 * Returns the first flagged entry; within this registry flags are set only by preselectFile,
	 * which first clears the flag of every active entry.
	 */
	public synchronized FileEntry findActiveFile() {
		for (FileEntry candidate : entries) {
			if (candidate.isActive()) {
				return candidate;
			}
		}

		return null;
	}

	private void preselectFile(FileEntry file) {
		if (SettingsManager.getInstance().getBLECommunicationMode() != SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
			return;
		}
		
		for (FileEntry candidate : entries) {
			deselectFile(candidate);
		}
		
		if (file != null) {
			file.activate();
		}
	}
	
	private static void deselectFile(FileEntry file) {
		if (SettingsManager.getInstance().getBLECommunicationMode() != SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
			return;
		}
		
		if (file != null) {
			file.deactivate();
		}		
	}
	
	/**
	 * Drops the lists, the catalog and the shared instance, so the next getInstance builds a new
	 * registry with a new FileStore.
	 */
	public synchronized void reset() {
		entries.clear();
		uids.clear();
		catalog = null;
		clearInstance();
	}
	
	private synchronized static void clearInstance() {
		instance = null;
	}
	
	/**
	 * Returns the position of the first stored UID with the same length and bytes, or -1; any
	 * exception, such as one from a null uid, also yields -1.
	 */
	private int indexOfUid(byte[] uid) {
		try {
			for (int i = 0; i < uids.size(); i++) {
				byte[] candidate = uids.get(i);
				if (candidate.length != uid.length)
					continue;

				boolean match = true;

				for (int j = 0; j < candidate.length; j++) {
					if (candidate[j] != uid[j]) {
						match = false;
						break;
					}
				}

				if (match) {
					return i;
				}
			}

			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized boolean containsUid(byte[] uid) {
		return indexOfUid(uid) >= 0;
	}

	
}
