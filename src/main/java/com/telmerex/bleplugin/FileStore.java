package com.telmerex.bleplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The stored files: each one's serialized SecureFile under the hex form of its file id in the
 * app's storage, with AliasDatabase binding that name to its walletCustomerAppId and qualifier.
 * A file's precondition is the MD5 of its stored bytes, so a WRITE or DELETE naming one only
 * goes ahead on the content it was read from.
 */
public class FileStore {
    private static final String STORAGE_DIR = "bleplugin";

    private File storageDir() {
        return new File(SettingsManager.getInstance().getContext().getFilesDir(), STORAGE_DIR);
    }

    private AliasDatabase index() {
        return new AliasDatabase(SettingsManager.getInstance().getContext());
    }

    public void createStorageDir() {
        File dir = storageDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new PluginException(-200, "Unable to create the storage directory");
        }
    }

    /**
     * Every stored file that is bound in the index, in file name order.
     */
    public ArrayList<FileEntry> listEntries() {
        ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
        String[] names = storageDir().list();
        if (names == null) {
            return entries;
        }
        Arrays.sort(names);
        AliasDatabase index = index();
        for (String name : names) {
            FileEntry entry = index.findByFilename(name);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * The stored file with this id, with its id, binding and precondition set; -100 if none.
     */
    public SecureFile parseCredential(byte[] fileId) {
        String name = ByteUtils.toHex(fileId);
        File file = new File(storageDir(), name);
        if (!file.isFile()) {
            throw new PluginException(-100, "file not found: " + name);
        }
        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to read file: " + e.getMessage());
        }
        SecureFile secureFile = new SecureFile(content);
        secureFile.setFileId(fileId);
        secureFile.setPrecondition(ByteUtils.md5(content));
        FileEntry entry = index().findByFilename(name);
        if (entry != null) {
            secureFile.setWalletCustomerAppId(entry.getName());
            secureFile.setQualifier(entry.getIndex());
        }
        return secureFile;
    }

    /**
     * Binds the file in the index first (-103 if its name belongs to another pair, and nothing
     * is written), then writes it. A file the pair held under another name is removed.
     */
    public void store(SecureFile secureFile) {
        String name = ByteUtils.toHex(secureFile.getFileId());
        AliasDatabase index = index();
        FileEntry previous = index.findByWcaid(secureFile.getWalletCustomerAppId(), secureFile.getQualifier());
        index.saveAlias(name, secureFile.getWalletCustomerAppId(), secureFile.getQualifier());
        if (previous != null && !previous.getUid().equals(name)) {
            new File(storageDir(), previous.getUid()).delete();
        }
        try (OutputStream out = new FileOutputStream(new File(storageDir(), name))) {
            out.write(secureFile.serialize());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to write file: " + e.getMessage());
        }
    }

    public FileEntry findByName(String hexFileName) {
        if (!new File(storageDir(), hexFileName).isFile()) {
            return null;
        }
        return index().findByFilename(hexFileName);
    }

    public FileEntry findByNameAndIndex(String walletCustomerAppId, int qualifier) {
        return index().findByWcaid(walletCustomerAppId, qualifier);
    }

    public boolean removeFile(String hexFileName) {
        index().deleteAlias(hexFileName);
        return new File(storageDir(), hexFileName).delete();
    }

    public void clearAll() {
        String[] names = storageDir().list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            removeFile(name);
        }
    }
}
