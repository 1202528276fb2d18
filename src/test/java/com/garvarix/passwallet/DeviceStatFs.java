package com.garvarix.passwallet;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The test device's volumes have 1 GB free. Robolectric's own StatFs reports no space at all unless a
 * test registers it, and the app checks free space in Application.onCreate, before any test code runs.
 * Registered for every test in robolectric.properties.
 */
@Implements(StatFs.class)
public class DeviceStatFs {
    private static final long BLOCK = 4096;
    /**
     * 262144 blocks of 4096 bytes is 1073741824 bytes. Free, available and total space are all
     * that one figure.
     */
    private static final long BLOCKS = 262144;

    /**
     * The constructor and restat ignore the path, so every path reports the same volume and no
     * file is read.
     */
    @Implementation
    protected void __constructor__(String path) {
    }

    @Implementation
    protected void restat(String path) {
    }

    @Implementation
    protected int getBlockSize() {
        // Both constants fit in an int, so these casts lose nothing.
        return (int) BLOCK;
    }

    @Implementation
    protected long getBlockSizeLong() {
        return BLOCK;
    }

    @Implementation
    protected int getBlockCount() {
        return (int) BLOCKS;
    }

    @Implementation
    protected long getBlockCountLong() {
        return BLOCKS;
    }

    @Implementation
    protected int getAvailableBlocks() {
        return (int) BLOCKS;
    }

    @Implementation
    protected long getAvailableBlocksLong() {
        return BLOCKS;
    }

    @Implementation
    protected int getFreeBlocks() {
        return (int) BLOCKS;
    }

    @Implementation
    protected long getFreeBlocksLong() {
        return BLOCKS;
    }

    @Implementation
    protected long getAvailableBytes() {
        return BLOCK * BLOCKS;
    }

    @Implementation
    protected long getFreeBytes() {
        return BLOCK * BLOCKS;
    }

    @Implementation
    protected long getTotalBytes() {
        return BLOCK * BLOCKS;
    }
}
