// Replacement for the obfuscated xUtils 2 BitmapLoadFrom enum (com.b.a.a.a.b); not the original library.
package com.b.a.a.a;

public enum b {
    MEMORY_CACHE, DISK_CACHE, URI
}
