package d.a.a.a.w0;

import java.io.Serializable;

/**
 * A resizable byte array.
 *
 */
public final class c_2 implements Serializable {

    // number of bytes in use
    private int o;
    // backing array
    private byte[] n;

    /**
     * Creates an instance with the given initial buffer capacity.
     *
     * @param capacity the capacity
     */
    public c_2(final int capacity) {
        super();
        a_2.f(capacity, "Buffer capacity");
        this.n = new byte[capacity];
    }

    // grows the backing array to at least newlen
    private void i(final int newlen) {
        // Doubles the capacity but never goes below newlen. From length 8, needing 10 gives 16 and
        // needing 20 gives 20. If the shift overflows to a negative value, newlen is used. Only
        // the o bytes in use are copied.
        final byte newbuffer[] = new byte[Math.max(this.n.length << 1, newlen)];
        System.arraycopy(this.n, 0, newbuffer, 0, this.o);
        this.n = newbuffer;
    }

    /**
     * Appends {@code b} byte to the buffer.
     *
     * @param b the byte
     */
    public void a(final int b) {
        final int newlen = this.o + 1;
        if (newlen > this.n.length) {
            i(newlen);
        }
        // Only the low 8 bits of b are stored.
        this.n[this.o] = (byte) b;
        this.o = newlen;
    }

    /**
     * Appends {@code len} chars to this buffer from the given source char buffer starting at
     * position {@code off}. The capacity of this buffer is increased if
     * its current capacity is not large enough.
     *
     * @param b the source char buffer
     * @param off the position in the source char buffer
     * @param len length
     */
    public void b(final d_2 b,
                                      final int off,
                                      final int len) {
        // A null source is silently ignored, as in the array overloads.
        if (b == null) {
            return;
        }
        d(b.g(), off, len);
    }

    /**
     * Appends {@code len} bytes to this buffer from the given source byte array starting at position
     * {@code off}. The capacity of this buffer is increased if its current capacity is not large
     * enough.
     *
     * @param b the source byte array
     * @param off the position in the byte array
     * @param len length
     */
    public void c(final byte[] b, final int off, final int len) {
        if (b == null) {
            return;
        }
        // Checking off + len < 0 catches int overflow, where a large off plus len wraps negative.
        if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) < 0) || ((off + len) > b.length)) {
            throw new IndexOutOfBoundsException("off: "+ off + " len: " + len + " b.length: " + b.length);
        }
        // A zero-length append returns before any growth.
        if (len == 0) {
            return;
        }
        final int newlen = this.o + len;
        if (newlen > this.n.length) {
            i(newlen);
        }
        System.arraycopy(b, off, this.n, this.o, len);
        this.o = newlen;
    }

    /**
     * Appends {@code len} chars to this buffer from the given source array of chars starting at
     * position {@code off}. The capacity of this buffer is increased if its current capacity is not
     * large enough.
     *
     * @param b the source char array
     * @param off the position in the char array
     * @param len length
     */
    public void d(final char[] b, final int off, final int len) {
        if (b == null) {
            return;
        }
        if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) < 0) || ((off + len) > b.length)) {
            throw new IndexOutOfBoundsException("off: "+ off + " len: " + len + " b.length: " + b.length);
        }
        if (len == 0) {
            return;
        }
        int oldlen = this.o;
        final int newlen = oldlen + len;
        if (newlen > this.n.length) {
            i(newlen);
        }
        // Each char is narrowed to its low 8 bits, so only chars up to 0xFF survive intact. For
        // example, 0x20AC is stored as 0xAC.
        for (int i1 = off, i2 = oldlen; i2 < newlen; i1++, i2++) {
            this.n[i2] = (byte) b[i1];
        }
        this.o = newlen;
    }

    /**
     * Returns the contents of the buffer as a byte array. Note that the returned array is not a copy
     * but a reference to the actual buffer.
     *
     * @return byte array
     */
    public byte[] e() {
        // The array is usually longer than l(), and bytes past l() are stale or zero. After the
        // next growth this reference no longer sees new appends.
        return this.n;
    }

    /**
     * Returns the byte at the specified position in the buffer.
     *
     * @param i the index of the byte to return
     * @return the byte at the specified position in the buffer
     */
    public int f(int i) {
        // Bounds are those of the backing array, not l(). Indexes between l() and g() return stale
        // bytes without error.
        return this.n[i];
    }

    /**
     * Returns the capacity of the buffer
     *
     * @return the capacity of the buffer
     */
    public int g() {
        return this.n.length;
    }

    /**
     * Clears the buffer. Note that this method does not deallocate the buffer.
     */
    public void h() {
        // The old bytes stay in the array until later appends overwrite them.
        this.o = 0;
    }

    /**
     * Tests if this byte array buffer is empty.
     *
     * @return {@code true} if this buffer is empty, {@code false} otherwise.
     */
    public boolean j() {
        return this.o == 0;
    }

    /**
     * Tests if this byte array buffer is full.
     *
     * @return {@code true} if this buffer is full, {@code false} otherwise.
     */
    public boolean k() {
        return this.o == this.n.length;
    }

    /**
     * Returns the length of the buffer
     *
     * @return the length of the buffer
     */
    public int l() {
        return this.o;
    }

    /**
     * Converts the content of the buffer to a byte array.
     *
     * @return byte array
     */
    public byte[] m() {
        // Returns a fresh copy trimmed to l(). An empty buffer yields a zero-length array.
        byte[] b = new byte[this.o];
        if (this.o > 0) {
            System.arraycopy(this.n, 0, b, 0, this.o);
        }
        return b;
    }

}
