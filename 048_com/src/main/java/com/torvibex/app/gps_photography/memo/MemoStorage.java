package com.torvibex.app.gps_photography.memo;

import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MEMO storage.
 */
public class MemoStorage {

	/**
	 * Module name.
	 */
	public static final String MODULE = "MemoFactory";


	public static final String FILE_EXT = "mta";
	
	/**
	 * Read file.
	 * @param memoFile File to read.
	 * @return Return Memo object or null if not available.
	 * @throws IOException Thrown on error.
	 */
	public static TextMemo readText(File memoFile) throws IOException {
		if( Files.getExtension(memoFile.getName()).equalsIgnoreCase(FILE_EXT) == false ) {
			return null;
		}
		
		TextMemo memo = new TextMemo();
			
		int nameIndex = -1;
		String nameString = "";
		List<String> values = new ArrayList<String>();
		
		BufferedReader reader = new BufferedReader(new FileReader(memoFile));
		try {

		while ( reader.ready() ) { 
			String line = reader.readLine();
			if( line.startsWith("//**0") == true) {
				continue;
			}
			if( line.startsWith("//**") == true ) {
				if( nameIndex != -1 ) {
					memo.setMemo(nameIndex, nameString, values.toArray(new String[0]));
				}
				nameIndex = Numbers.getInteger("" + line.charAt(4),-1);
				nameString = line.substring(6);
				values = new ArrayList<String>();
			}
			else {
				values.add(line);
			}
		}

		// The last memo is stored after the loop; a file with no header leaves nameIndex at -1,
		// and setMemo then throws.
		memo.setMemo(nameIndex, nameString, values.toArray(new String[0]));
		} finally {
			reader.close();
		}
		return memo;
	}
}
