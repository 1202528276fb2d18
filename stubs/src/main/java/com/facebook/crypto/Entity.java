// Stand-in for Facebook Conceal (com.facebook.crypto.Entity): the name bound to encrypted data (GCM
// associated data); data encrypted under one name does not decrypt under another.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final byte[] bytes;

    public Entity(String name) {
        bytes = name.getBytes(StandardCharsets.UTF_16);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
