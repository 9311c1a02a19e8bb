package com.torvibex.toolx.platform.windows;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The Windows STARTUPINFOW structure. Its size (cb) is set and written to native memory on
 * construction, so that it can be passed as a raw pointer with all other fields zero.
 */
@Structure.FieldOrder({ "cb", "lpReserved", "lpDesktop", "lpTitle", "dwX", "dwY", "dwXSize", "dwYSize",
		"dwXCountChars", "dwYCountChars", "dwFillAttribute", "dwFlags", "wShowWindow", "cbReserved2",
		"lpReserved2", "hStdInput", "hStdOutput", "hStdError" })
public final class StructStartupInfo extends Structure {
	public int cb;
	public Pointer lpReserved;
	public Pointer lpDesktop;
	public Pointer lpTitle;
	public int dwX;
	public int dwY;
	public int dwXSize;
	public int dwYSize;
	public int dwXCountChars;
	public int dwYCountChars;
	public int dwFillAttribute;
	public int dwFlags;
	public short wShowWindow;
	public short cbReserved2;
	public Pointer lpReserved2;
	public Pointer hStdInput;
	public Pointer hStdOutput;
	public Pointer hStdError;

	/**
	 * Creates the structure with its size set.
	 */
	public StructStartupInfo() {
		cb = size();
		write();
	}
}
