package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.util.List;
import java.util.Set;

class InternalPathEntryData extends ClientPathEntry {
    InternalPathEntryData(String path, FileType type,
            Hash contentHash, long length, Long lastModified,
            String linkPath, 
            Set<?> permissionViews, List<Hash> additionalHashes, int version) {
        super(path, type, contentHash, length, lastModified, linkPath, permissionViews, additionalHashes, version);
    }
}
