package com.torvibex.orbitx.pointcloud.format.e57;

/**
 * The bits of one field of a compressed vector, gathered from the data packets. Values are packed
 * from the lowest bit of each byte; more packets are read when a value needs more bits.
 */
final class ByteStream
{	private CompressedVectorReader owner;
	private byte[] buffer;
	private int length;
	private int bitIndex;

	ByteStream(CompressedVectorReader owner)
	{ this.owner = owner;
	  this.buffer = new byte[1024];
	}

	/** Appends the bytes of this field from a data packet; consumed bytes are dropped. */
	final void append(byte[] data,int offset,int count)
	{ int keep = this.bitIndex>>3;
	  int left = this.length-keep;
	  if (left+count>this.buffer.length)
	  { byte[] bigger = new byte[Math.max(this.buffer.length*2,left+count+8)];
	    System.arraycopy(this.buffer,keep,bigger,0,left);
	    this.buffer = bigger;
	  }
	  else { System.arraycopy(this.buffer,keep,this.buffer,0,left); }
	  System.arraycopy(data,offset,this.buffer,left,count);
	  this.length = left+count;
	  this.bitIndex &= 7;
	}

	/** Makes sure the next bits are loaded; fails at the end of the vector. */
	final void ensureBits(int bits) throws Exception
	{ while ((long)this.length*8-this.bitIndex<bits)
	  { if (!this.owner.readPacket()) { throw new RuntimeException("ByteStream : The compressed vector ends within a value"); }
	  }
	}

	/** The buffer holding the loaded bytes (with 8 spare bytes for whole-word reads). */
	final byte[] getBuffer()
	{ if (this.buffer.length<this.length+8)
	  { byte[] bigger = new byte[this.length+8];
	    System.arraycopy(this.buffer,0,bigger,0,this.length);
	    this.buffer = bigger;
	  }
	  return this.buffer;
	}

	/** The index of the byte of the next bit. */
	final int getByteIndex()
	{ return this.bitIndex>>3;
	}

	/** The index of the next bit in the buffer. */
	final int getBitIndex()
	{ return this.bitIndex;
	}

	final void skipBits(int bits)
	{ this.bitIndex += bits;
	}
}
