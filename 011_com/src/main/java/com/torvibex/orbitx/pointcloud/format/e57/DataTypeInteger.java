/*
 * Models an E57 integer node whose minimum and maximum, which default to the full long range, fix
 * how many bits each record uses. Values are stored as an offset from minimum. read pulls bitSize
 * bits from the byte stream through readBits, advances past them, and adds minimum back. readBits
 * and setBit are static helpers that take the stream or buffer directly.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.stream.EndianReader;

import org.w3c.dom.Element;

final class DataTypeInteger extends DataType {
    private int bitSize;
    private long minimum, maximum, value;

    DataTypeInteger(DataType parent, Element elem) {
        super(parent, elem);
        String s;
        if ((s = XMLDocuments.getAttributeValue(elem, "minimum", null))!=null)
            minimum = Long.parseLong(s);
        else
            minimum = Long.MIN_VALUE;
        if ((s = XMLDocuments.getAttributeValue(elem, "maximum", null))!=null)
            maximum = Long.parseLong(s);
        else
            maximum = Long.MAX_VALUE;
        
        // The element's text is the integer's value; blank text gives 0.
        if ((s = XMLDocuments.getValue(elem, "").trim()).length()>0)
            value = Long.parseLong(s);
        else
            value = 0;
        
        bitSize = bitsForRange(minimum, maximum);
    }
    
    @Override
    final String getDetails() {
        String result = "";
        if (minimum!=Long.MIN_VALUE)
            result += ", min "+minimum;
        if (maximum!=Long.MAX_VALUE)
            result += ", max "+maximum;
        result += ", value "+value;
        return result;
    }

    /**
     * Returns the smallest width whose 2^bits covers max-min+1 values. For example, 0..255 gives
     * range 256 and 8 bits, 0..1 gives 1 bit, and equal bounds give 0 bits since only one value is
     * possible. The range is compared unsigned, so spans larger than Long.MAX_VALUE still order
     * correctly, and anything past 63 bits falls through to 64.
     */
    static int bitsForRange(long minimum, long maximum) {
        if (minimum==Long.MIN_VALUE&&maximum==Long.MAX_VALUE)
            return 64;
        if (maximum<minimum)
            throw new RuntimeException("DataTypeInteger : Invalid integer range "+minimum+".."+maximum);
        if (maximum==minimum)
            return 0;
        final long range = maximum-minimum+1;
        for (int bitSize = 1;bitSize<64;bitSize++)
            if (Long.compareUnsigned(1L<<bitSize, range)>=0)
                return bitSize;
        // Ranges that don't fit in 63 bits use the full 64 bits
        return 64;
    }
    
    @Override
    final String getTypeName() {
        return "Integer";
    }

    @Override
    final boolean isPrimitive() {
        return true;
    }

    final int getBitSize() {
        return bitSize;
    }
    
    @Override
    final Object getValue() {
        return value;
    }
    
    /**
     * Bits are numbered least significant first within each byte. A zero value leaves the bit as
     * it was, so the buffer must start cleared.
     */
    static void setBit(byte[] bytes, int bitIdx, int value) {
        if (value!=0)
            bytes[bitIdx>>3] |= (1<<(bitIdx&7));
    }

    /**
     * Reads without advancing the stream; callers skip bitSize bits afterwards. Widths 8, 16, 32
     * and 64 are read little-endian at the byte index, and the 32-bit result is masked to an
     * unsigned value.
     */
    static long readBits(ByteStream stream, int bitSize) throws Exception {
        stream.ensureBits(bitSize);
        long value;
        if (bitSize==64)
            value = EndianReader.LITTLE.readBufferLong(stream.getBuffer(),stream.getByteIndex());
        else if (bitSize==32)
            value = ((long)EndianReader.LITTLE.readBufferInt(stream.getBuffer(),stream.getByteIndex()))&0xFFFFFFFFL;
        else if (bitSize==16)
            value = ((long)EndianReader.LITTLE.readBufferShort(stream.getBuffer(),stream.getByteIndex()));
        else if (bitSize==8)
            value = ((long)EndianReader.LITTLE.readBufferByte(stream.getBuffer(),stream.getByteIndex()));
        else if (bitSize==1) {
            byte[] bytes = stream.getBuffer();
            int idx = stream.getBitIndex();
            value = (bytes[idx>>3]>>(idx&7))&1;
        } else {
            // Other widths are assembled from every byte the field touches, least significant bit
            // first. For bitIdx 13 and bitSize 5, bytes 1 and 2 are read: byte 1 shifts right by 5
            // to fill bits 0..2, byte 2 shifts left by 3, and the mask 31 keeps five bits. A zero
            // width always yields 0.
            byte[] bytes = stream.getBuffer();
            int bitIdx = stream.getBitIndex(), firstByte, lastByte, leftShift;
            firstByte = bitIdx>>3;
            lastByte = (bitIdx+bitSize-1)>>3;
            leftShift = -(bitIdx&7);
            value = 0;
            for (int i = firstByte; i <= lastByte; i++) {
                long bits = ((long)bytes[i])&0xFF;
                if (leftShift>0)
                    bits <<= leftShift;
                else if (leftShift<0)
                    bits >>= -leftShift;
                value |= bits;
                leftShift += 8;
            }
            if (bitSize==63)
                value &= 0x7FFFFFFFFFFFFFFFL;
            else if (bitSize<63)
                value &= (1L<<bitSize)-1L;
        }
        return value;
    }
    
    @Override
    final void read(ByteStream stream, AttributeValue target) throws Exception {
        long value = readBits(stream, bitSize);
        stream.skipBits(bitSize);
        // Adds the minimum back to the stored offset. With minimum -100, a stored 37 gives -63,
        // and a zero-bit field yields exactly minimum.
        target.setInt8(value+minimum);
    }

    @Override
    final void skip(ByteStream stream) throws Exception {
        stream.ensureBits(bitSize);
        stream.skipBits(bitSize);
    }
}
