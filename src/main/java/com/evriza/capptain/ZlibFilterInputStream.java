/*
 * Filter stream that reads compressed bytes from the source in 512-byte chunks and runs them
 * through a ZlibStream engine into the caller's buffer. The constructors set up only the inflating
 * engine. The three-argument read loops until it produces at least one byte or reaches the end,
 * and the single-byte read and skip both build on it.
 */
package com.evriza.capptain;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream inflating (or deflating) the data read from the source stream.
 */
public final class ZlibFilterInputStream extends FilterInputStream {

    private ZlibStream stream = new ZlibStream();
    private int bufferSize = 512;
    private int flushMode = 0;
    private byte[] inputBuffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    private InputStream source = null;
    private boolean eof = false;

    private ZlibFilterInputStream(InputStream aInputStream) {
        super(aInputStream);
        source = aInputStream;
        stream.inflateEngine = new InflateEngine();
        stream.inflateEngine.init(stream);

        compressing = false;

        // availIn 0 makes the first read refill inputBuffer from the source.
        stream.nextIn = inputBuffer;
        stream.nextInIndex = 0;
        stream.availIn = 0;
    }

    public ZlibFilterInputStream(InputStream aIn, byte aType) {
        this(aIn);
    }

    private boolean compressing = false;

    @Override
    public int read() {
        int n = read(singleByte, 0, 1);
        if (n == -1)
            return -1;
        // Masks to 0..255 so that a byte such as -1 is not taken for end of stream.
        return singleByte[0] & 0xff;
    }

    @Override
    public int read(byte b[], int off, int len) {
        try {
            if (len == 0)
                return 0;
            int err;
            stream.nextOut = b;
            stream.nextOutIndex = off;
            stream.availOut = len;
            for (;;) {
                // Refills only after the engine has consumed all input; a -1 from the source sets
                // eof and leaves availIn 0, so the engine just drains what it still holds.
                if (!eof && stream.availIn == 0) {
                    stream.nextInIndex = 0;
                    stream.availIn = source.read(inputBuffer, 0, bufferSize);
                    if (stream.availIn == -1) {
                        stream.availIn = 0;
                        eof = true;
                    }
                }
                if (compressing)
                    err = stream.deflate(flushMode);
                else
                    err = stream.inflate(flushMode);

                // -5: buffer error, 0: ok, 1: end of stream
                if (eof && err == -5)
                    return -1;
                // Any other code is a failure and is reported with the engine's message.
                if (err != 0 && err != 1)
                    throw new ZlibException((compressing ? "de" : "in") + "flating: " + stream.message);
                // No output was produced and none can follow, so the end of data is reported.
                if ((eof || err == 1) && stream.availOut == len)
                    return -1;
                // Stops once some output exists or the stream has ended; e.g. len 100 with
                // availOut 60 left returns 40.
                if (stream.availOut != len || err != 0)
                    break;
            }
            return len - stream.availOut;
        } catch (Throwable t) {
            // Any failure, including an IOException from the source, is rethrown unchanged even
            // though this read declares no checked exception.
            throw ZlibFilterInputStream.<RuntimeException>sneakyThrow(t);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        int len = 512;
        if (n < len)
            len = (int) Math.max(n, 0);
        // Skips at most 512 bytes per call by reading into a scratch array; e.g. n 1000 reads up
        // to 512 bytes, and a negative n gives len 0 and returns 0.
        return Math.max(read(new byte[len]), 0);
    }

    public void syncFlush() {
        // Every later inflate call gets flushMode 2 instead of 0.
        flushMode = 2;
    }

    public void close() throws IOException {
        source.close();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
