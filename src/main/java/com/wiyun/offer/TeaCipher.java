/*
 * Encrypts and decrypts byte arrays in 8-byte blocks, using the first 16 bytes of the key array.
 * encrypt builds a frame and passes it through writeBlock 8 bytes at a time. The frame holds a
 * header byte whose low 3 bits give a pad count, that many random pad bytes, two random bytes, the
 * payload and seven zero bytes. writeBlock chains each block to the one before it. decrypt undoes
 * the frame through readBlock and checks the zeros. All working state is kept in instance fields,
 * so an instance must run one call at a time.
 */
package com.wiyun.offer;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 *
 * An XTEA-style block cipher (16 rounds) with XOR chaining between
 * 8-byte blocks.
 *
 */

public class TeaCipher {

    /**
     * Block size; encipher and decipher always work on exactly 8 bytes.
     */
    private static final int PAYLOAD_SIZE = 8;

    /**
     * Random bytes written after the pad bytes, which decrypt skips again.
     */
    private static final int INIT_VECTOR_SIZE = 2;

    /**
     * Zero bytes that close every frame; decrypt returns null if any of them decodes as non-zero.
     */
    private static final int POST_SALT_SIZE = 7;

    /**
     * Fixed overhead per frame: one header byte, 2 random bytes and 7 zero bytes.
     */
    private static final int SALT_SIZE = 10;

    /**
     * During encrypt, the block being filled; writeBlock XORs it in place into the input for
     * enciphering.
     */
    private byte prev_plain[]; // 8

    /**
     * In encrypt, holds the previous block's enciphering input. In decrypt, holds the latest
     * deciphered block, which readBlock XORs with the next ciphertext block before deciphering it.
     */
    private byte prev_cipher[]; // 8

    private byte outBuf[];

    /**
     * outPos is where the next block goes in outBuf (encrypt) or starts in the input (decrypt);
     * prev_pos is the start of the previous ciphertext block; block_pos indexes the current block;
     * block_index counts salt bytes.
     */
    private int outPos, prev_pos, block_pos, block_index;

    private byte key[];

    /**
     * True until the first writeBlock, so only the first block is chained with zeros instead of
     * earlier output.
     */
    private boolean first_block = true;

    /**
     * Count of input bytes consumed by decrypt, compared with len in readBlock.
     */
    private int inPos;

    /**
     * Shared by all instances and used only when fixedRandom is false.
     */
    private static Random random = new Random();
    /**
     * Scratch space for encipher and decipher results, reset on every call.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);

    /**
     * Instances start with fixed randomness, so encrypt gives the same bytes for the same input
     * and key until setFixedRandom(false) is called.
     */
    public TeaCipher() {
        setFixedRandom(true);
    }

    /**
     * Reads up to 8 bytes big-endian, masking each byte with 0xff so negative bytes do not
     * sign-extend. With len 4 the result is the unsigned 32-bit word; for example, bytes
     * 0x80,0,0,1 give 0x80000001.
     */
    private static long bytesToLong(final byte[] in, final int offset,
            final int len) {
        long ret = 0;

        int end = 0;
        if (len > 8) {
            end = offset + 8;
        } else {
            end = offset + len;
        }

        for (int i = offset; i < end; i++) {

            ret <<= 8;
            ret |= in[i] & 0xff;
        }
        return (ret & 0xffffffffl) | (ret >>> 32);
    }

    /**
     * Decrypt
     */
    public byte[] decrypt(final byte[] in, int offset, final int len,
            final byte[] keyBytes) {
        // A null key gives null here, while encrypt returns its input.
        if (keyBytes == null) {
            return null;
        }

        prev_pos = 0;
        outPos = 0;

        key = keyBytes;
        // Starts as zeros, so the first payload block is XORed with zeros, as encrypt did for its
        // first block.
        byte src[] = new byte[offset + 8];

        // Only whole blocks, at least two of them, can form a frame; any other length gives null.
        if (len % 8 == 0 && len >= 16) {
            prev_cipher = decipher(in, offset);
            block_pos = prev_cipher[0] & 0x07;
            // Payload length is len minus the pad count minus 10; len 16 with pad 1 gives 5.
            int count = len - block_pos - 10;

            if (count < 0) {
                return null;
            }

            for (int i = offset; i < src.length; i++) {
                src[i] = 0;
            }

            outBuf = new byte[count];
            prev_pos = 0;
            outPos = 8;
            inPos = 8;
            // Steps past the header byte; block_pos then points at the first random byte.
            block_pos++;

            // Skips the two random bytes, reading a new block if they cross a block boundary.
            for (block_index = 1; block_index <= 2;) {
                if (block_pos < 8) {
                    block_pos++;
                    block_index++;
                }
                if (block_pos == 8) {
                    src = in;

                    if (!readBlock(in, offset, len)) {
                        return null;
                    }
                }
            }

            int i = 0;

            while (count != 0) {
                if (block_pos < 8) {
                    // Each plain byte is the deciphered byte XORed with the same position in the
                    // previous ciphertext block, which undoes the XOR encrypt applied before
                    // enciphering.
                    outBuf[i] = (byte) (src[offset + prev_pos + block_pos] ^ prev_cipher[block_pos]);
                    i++;
                    count--;
                    block_pos++;
                }
                if (block_pos == 8) {
                    src = in;
                    // Must be set before readBlock, because readBlock moves outPos past the block
                    // it consumes.
                    prev_pos = outPos - 8;

                    if (!readBlock(in, offset, len)) {
                        return null;
                    }
                }
            }

            // Checks the seven zero bytes that close the frame.
            for (block_index = 1; block_index < 8; block_index++) {
                if (block_pos < 8) {
                    if ((src[offset + prev_pos + block_pos] ^ prev_cipher[block_pos]) != 0) {
                        return null;
                    }
                    block_pos++;
                }
                if (block_pos == 8) {
                    src = in;
                    prev_pos = outPos;

                    if (!readBlock(in, offset, len))
                        return null;
                }
            }
            return outBuf;
        } else {
            return null;
        }
    }

    public byte[] decrypt(final byte encrypted[], final byte[] keyBytes) {
        return decrypt(encrypted, 0, encrypted.length, keyBytes);
    }

    /**
     * Encrypt
     */
    public byte[] encrypt(final byte[] in, int offset, int len,
            final byte[] keyBytes) {
        // A null key returns the same array that was passed in.
        if (keyBytes == null) {
            return in;
        }

        prev_plain = new byte[8];
        prev_cipher = new byte[8];
        block_pos = 1;
        block_index = 0;
        prev_pos = 0;
        outPos = 0;

        key = keyBytes;
        first_block = true;

        // Pads so that the whole frame fills complete blocks. len 5 gives (5+10)%8 = 7, so the pad
        // is 1 and the output is 16 bytes; len 6 gives a pad of 0.
        block_pos = (len + SALT_SIZE) % PAYLOAD_SIZE;

        if (block_pos != 0) {
            block_pos = PAYLOAD_SIZE - block_pos;
        }

        outBuf = new byte[len + block_pos + SALT_SIZE];
        // The low 3 bits of the header carry the pad count (0 to 7), which decrypt reads back.
        prev_plain[0] = (byte) ((nextRandom() & 0xf8) | block_pos);

        for (int i = 1; i <= block_pos; i++) {
            prev_plain[i] = (byte) (nextRandom() & 0xff);
        }
        block_pos++;

        for (int i = 0; i < PAYLOAD_SIZE; i++) {
            prev_cipher[i] = 0;
        }

        block_index = 1;
        // block_index grows only when a byte is written, so a block flush does not use up a count.
        while (block_index <= INIT_VECTOR_SIZE) {
            if (block_pos < PAYLOAD_SIZE) {
                prev_plain[block_pos++] = (byte) (nextRandom() & 0xff);
                block_index++;
            }
            if (block_pos == PAYLOAD_SIZE) {
                writeBlock();
            }
        }

        for (int i = offset; len > 0;) {
            if (block_pos < PAYLOAD_SIZE) {
                prev_plain[block_pos++] = in[i++];
                len--;
            }
            if (block_pos == PAYLOAD_SIZE) {
                writeBlock();
            }
        }

        block_index = 1;
        while (block_index <= POST_SALT_SIZE) {
            if (block_pos < PAYLOAD_SIZE) {
                prev_plain[block_pos++] = 0;
                block_index++;
            }

            if (block_pos == PAYLOAD_SIZE) {
                writeBlock();
            }
        }
        return outBuf;
    }

    public byte[] encrypt(final byte encrypted[], final byte[] keyBytes) {
        return encrypt(encrypted, 0, encrypted.length, keyBytes);
    }

    /**
     * Splits 8 bytes into two 32-bit halves, forms four 32-bit key words and runs 16 rounds.
     * Values are kept in longs and masked with 0xffffffffl after each step, which gives unsigned
     * 32-bit wraparound.
     */
    private byte[] encipher(final byte[] in) {
        long p0, p1;

        p0 = bytesToLong(in, 0, 4);
        p1 = bytesToLong(in, 4, 4);

        final long[] k = {bytesToLong(key, 0, 4), bytesToLong(key, 4, 4), bytesToLong(key, 8, 4),
                bytesToLong(key, 12, 4)};
        // The int literal is negative, so delta is sign-extended to a long; masking sum after each
        // addition keeps it equal to the 32-bit sum.
        long delta = 0x9e3779b9;

        int n = 16;
        long sum = 0;

        while (n-- > 0) {
            sum &= 0xffffffffl;
            // In Java, + binds tighter than ^, so this computes (shifted mix + p1) XOR (sum + key
            // word).
            p0 += ((p1 << 4) ^ (p1 >> 5)) + p1 ^ sum + k[(int) (sum & 3)];
            p0 &= 0xffffffffl;
            sum += delta;
            sum &= 0xffffffffl;
            p1 += ((p0 << 4) ^ (p0 >> 5)) + p0 ^ sum + k[(int) (sum >> 11 & 3)];
            p1 &= 0xffffffffl;
        }

        buffer.reset();
        writeInt((int) p0);
        writeInt((int) p1);
        return buffer.toByteArray();
    }

    /**
     * Inverse of encipher: sum starts at 16 times delta mod 2^32, and each round undoes the second
     * half, steps sum back, then undoes the first half.
     */
    private byte[] decipher(byte[] in, int offset) {
        long y = bytesToLong(in, offset, 4);
        long z = bytesToLong(in, offset + 4, 4);

        final long[] k = {bytesToLong(key, 0, 4), bytesToLong(key, 4, 4), bytesToLong(key, 8, 4),
                bytesToLong(key, 12, 4)};

        long delta = 0x9e3779b9;
        int n = 16;

        long sum = delta * n;
        sum &= 0xffffffffl;

        while (n-- > 0) {
            z -= (y << 4 ^ y >> 5) + y ^ sum + k[(int) (sum >> 11 & 3)];
            z &= 0xffffffffl;
            sum -= delta;
            sum &= 0xffffffffl;
            y -= (z << 4 ^ z >> 5) + z ^ sum + k[(int) (sum & 3)];
            y &= 0xffffffffl;
        }

        buffer.reset();
        writeInt((int) y);
        writeInt((int) z);
        return buffer.toByteArray();
    }

    /**
     * Writes t big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each shifted
     * value.
     */
    private void writeInt(int t) {
        buffer.write(t >>> 24);
        buffer.write(t >>> 16);
        buffer.write(t >>> 8);
        buffer.write(t);
    }

    private byte[] decipherBlock(byte in[]) {
        return decipher(in, 0);
    }

    /**
     * XORs prev_plain with the previous ciphertext block (zeros for the first block) and enciphers
     * it. It then XORs the result with the previous enciphering input and saves the new input in
     * prev_cipher. block_pos ends at 0, so the caller refills prev_plain from the start.
     */
    private void writeBlock() {

        for (block_pos = 0; block_pos < PAYLOAD_SIZE; block_pos++) {
            if (first_block) {
                prev_plain[block_pos] ^= prev_cipher[block_pos];

            } else {
                prev_plain[block_pos] ^= outBuf[prev_pos + block_pos];
            }
        }

        byte crypted[] = encipher(prev_plain);
        System.arraycopy(crypted, 0, outBuf, outPos, 8);

        for (block_pos = 0; block_pos < PAYLOAD_SIZE; block_pos++) {
            outBuf[outPos + block_pos] ^= prev_cipher[block_pos];
        }

        System.arraycopy(prev_plain, 0, prev_cipher, 0, 8);
        prev_pos = outPos;
        outPos += PAYLOAD_SIZE;
        block_pos = 0;
        first_block = false;
    }

    /**
     * XORs the next 8 input bytes into prev_cipher, deciphers them and moves inPos and outPos
     * forward by 8. Once the input is used up it returns true and changes nothing.
     */
    private boolean readBlock(final byte[] in, int offset, final int len) {

        block_pos = 0;

        while (block_pos < PAYLOAD_SIZE) {
            if (inPos + block_pos >= len) {
                return true;
            }
            prev_cipher[block_pos] ^= in[offset + outPos + block_pos];
            block_pos++;
        }

        prev_cipher = decipherBlock(prev_cipher);

        if (prev_cipher == null) {
            return false;
        }

        inPos += PAYLOAD_SIZE;
        outPos += PAYLOAD_SIZE;
        block_pos = 0;
        return true;
    }

    /**
     * When fixedRandom is set, every call returns the same value, so all random bytes in the frame
     * repeat.
     */
    private int nextRandom() {

        return fixedRandom ? 0x20100508 : random.nextInt();
    }

    private boolean fixedRandom;

    public void setFixedRandom(boolean flag) {

        fixedRandom = flag;
    }
}
