/*
 * The TV's part (host): Android reads an APK's signing block through MemoryMappedFileDataSource,
 * whose memory mapping fails on the JVM. This shadow reads the same region with a positional
 * FileChannel read instead, so getPackageArchiveInfo verifies real v2/v3 signatures.
 */
package de.cydedex.atvlauncher;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMappedApk {
    private FileDescriptor descriptor;
    private long position;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor, long position, long size) {
        this.descriptor = descriptor;
        this.position = position;
        this.size = size;
    }

    @Implementation
    protected long size() {
        return size;
    }

    @Implementation
    protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int length)
            throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // The channel is not closed: closing it would close the caller's descriptor.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + offset + buffer.position()) < 0)
                throw new IOException("The APK ended early.");
        }
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester")
                .getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
