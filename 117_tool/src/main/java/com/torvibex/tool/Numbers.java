package com.torvibex.tool;

import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.UUID;

/**
* Provides numerical utilities that are used at many places in the software.
* The class does not implement multi-threading protection.
*/
public final class Numbers
{
	/**
	* Minor optimisation for Long constants
	*/
	public final static long LONG_0 = (long) 0;

	/**
	* Minor optimisation for Long constants
	*/
	public final static long LONG_1 = (long) 1;

	/**
	* Minor optimisation for Long constants
	*/
	public final static long LONG_2 = (long) 2;

	/**
	* Minor optimisation for Long constants
	*/
	public final static long LONG_4 = (long) 4;

	/**
	* Minor optimisation for Long constants
	*/
	public final static long LONG_8 = (long) 8;

	/**
	* Minor optimisation for Long constants
	*/
	public final static long LONG_16 = (long) 16;

	/**
	* Hexadecimal digits which are capital
	*/
	public static char[] HEX_DIGITS = new char[] 
	{ '0', '1', '2', '3', '4', '5', '6', '7',
	  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/* ------------------------------------------------------------ */
	/**
	* Random number generator used by {@link #nextRandomInt(int)}
	*/
	private static Random rand;
	/* ------------------------------------------------------------ */
	/**
	* Get the next value of an incrementing id counter (starting at 0)
	*/
	public static int getNextId()
	{
		// Returns the value before incrementing, so the first call yields 0. After
		// Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
		return idCounter++;
	}

	/**
	 * This can sit after getNextId because static field initialisers run before any static method
	 * can be called.
	 */
	private static int idCounter = 0;

	/* ------------------------------------------------------------ */
	/**
	* Check whether a long value can be stored as a byte without 
	* loss
	*/
	public static boolean isByte(long val)
		{ byte n = (byte) (int) val; if (n == val) return true; return false; }

	/**
	* Check whether a long value can be stored as a short without 
	* loss
	*/
	public static boolean isShort(long val)
		{ short n = (short) (int) val; if (n == val) return true; return false; }

	/**
	* Check whether a long value can be stored as an integer without 
	* loss
	*/
	public static boolean isInt(long val)
		{ int n = (int) val; if (n == val) return true; return false; }

	/* ------------------------------------------------------------ */
	/**
	* Get a boolean from a string. The method does not distinguish
	* upper or lower cases
	*
	* @param bool The string containing the boolean
	* @param def The default value (if the parsing has failed)
	* @return If 'bool' is one of:
	*   <li><b>null</b> return <b>def</b> without warning</li>
	*   <li>'' (empty)  return <b>def</b> without warning</li>
	*   <li>true        return true</li>
	*   <li>1           return true</li>
	*   <li>false       return false</li>
	*   <li>0           return false</li>
	*   in all other alternatives, an error is printed and <b>def</b> is returned 
	*/
	public static boolean getBoolean(String bool, boolean def)
	{  
		// Null and empty input return def silently; only non-empty unrecognised text is reported.
		if (bool==null) return def; if (bool.length()==0) return def;
		// The text is not trimmed here, unlike the numeric getters, so " true" is reported as
		// invalid and def is returned.
		if (bool.equalsIgnoreCase("true"))  return true;  if (bool.equalsIgnoreCase("1")) return true; 
		if (bool.equalsIgnoreCase("false")) return false; if (bool.equalsIgnoreCase("0")) return false; 
		Message.printError("Numbers","Invalid boolean value '"+bool+"'");
		return def;
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Get a byte from a string. 
	* If the String is null or empty, the default value is returned
	*
	* @param str The string containing the number
	* @param def Default value (if the parsing has failed)
	* @return The decoded value, or the default value if the string
	* contains an invalid number
	*/
	public static byte getByte(String str, byte def)
	{
		// A string of spaces passes this check, trims to "" and fails in parseByte, so it is
		// reported and def is returned.
		if (((str==null)) || (str.length()==0)) return def;
		try 
		{ 
			// Byte.parseByte enforces the range -128..127, so "200" takes the error path and
			// returns def.
			return Byte.parseByte(str.trim()); 
		}
		catch (NumberFormatException e) 
		{ 
			// The message shows the untrimmed input so the reported text matches what the caller
			// passed.
			Message.printError("Numbers","Invalid byte value '"+str+"'");
			return def;
		}
	}

	/* ------------------------------------------------------------ */
	/**
	* Get a short from a string. 
	* @param str The string containing the number
	* @param def The default value (if the parsing has failed or str is null)
	* @return The decoded value, or the default value if 'str' contains an invalid number
	*/
	public static short getShort(String str, short def)
	{
		if (((str==null)) || (str.length()==0)) return def;
		try 
		{ 
			return Short.parseShort(str.trim()); 
		}
		catch (NumberFormatException e) 
		{ 
			Message.printError("Numbers","Invalid short value '"+str+"'");
			return def;
		}
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Get a integer from a string. 
	* @param str The string containing the number
	* @param def The default value (if the parsing has failed or str is null)
	* @return The decoded value, or the default value if 'str' contains an invalid number
	*/
	public static int getInteger(String str, int def)
	{
		if (((str==null)) || (str.length()==0)) return def;
		try 
		{ 
			// Text outside the int range, such as "3000000000", throws NumberFormatException and
			// returns def.
			return Integer.parseInt(str.trim());
		} 
		catch (NumberFormatException e) 
		{ 
			Message.printError("Numbers","Invalid integer value '"+str+"'");
			return def;
		}
	}

	/* ------------------------------------------------------------ */
	/**
	* Parse an integer from a String
	* @param s String to parse
	* @return Parsed integer or null if apply
	*/
	public static Integer parseInteger(String s)
		{ if (s==null) return null; return Integer.parseInt(s); }

	/* ------------------------------------------------------------ */
	/**
	* Get a long from a string. 
	* @param str The string containing the number
	* @param def The default value (if the parsing has failed or str is null)
	* @return The decoded value, or the default value if 'str' contains an invalid number
	*/
	public static long getLong(String str, long def)
	{
		if (((str==null)) || (str.length()==0)) return def;
		try 
		{ 
			return Long.parseLong(str.trim());
		} 
		catch (NumberFormatException e) 
		{ 
			Message.printError("Numbers","Invalid long value '"+str+"'");
			return def;
		}
	}

	/* ------------------------------------------------------------ */
	/**
	* Parse a long from a String
	* @param s String to parse
	* @return Parsed long or null if apply
	*/
	public static Long parseLong(String s)
		{ if (s==null) return null; return Long.parseLong(s); }

	/* ------------------------------------------------------------ */
	/**
	* Get a float from a string.
	* Hanldle the fact that 1,5 and 1.5 are the same thing depending on
	* the system language. Converts comas in dots before parsing the 
	* string.
	* @param str The string containing the number
	* @param def The default value (if the parsing has failed or str is null)
	* @return The decoded value, or the default value if 'str' contains an invalid number
	*/
	public static float getFloat(String str, float def)
	{
		if (((str==null)) || (str.length()==0)) return def;
		try 
		{ 
			// Every comma becomes a dot, so "1,5" gives 1.5 but "1.234,5" becomes "1.234.5",
			// fails, and returns def. Float.parseFloat also accepts forms such as "NaN",
			// "Infinity" and "1.5f".
			return Float.parseFloat(str.trim().replace(",","."));
		} 
		catch (NumberFormatException e) 
		{ 
			Message.printError("Numbers","Invalid float value '"+str+"'");
			return def;
		}
	}

	/* ------------------------------------------------------------ */
	/**
	* Get a double from a string.
	* Hanldle the fact that 1,5 and 1.5 are the same thing depending on
	* the system language. Converts comas in dots before parsing the 
	* string.
	* @param str The string containing the number
	* @param def The default value (if the parsing has failed or str is null)
	* @return The decoded value, or the default value if 'str' contains an invalid number
	*/
	public static double getDouble(String str, double def)
	{
		if (((str==null)) || (str.length()==0)) return def;
		try 
		{ 
			// Same comma handling as getFloat: "2,25" parses as 2.25.
			return Double.parseDouble(str.trim().replace(",","."));
		} 
		catch (NumberFormatException e) 
		{ 
			Message.printError("Numbers","Invalid double value '"+str+"'");
			return def;
		}
	}

	/* ------------------------------------------------------------ */
	/**
	* Get a double from a string.
	* Hanldle the fact that 1,5 and 1.5 are the same thing depending on
	* the system language. Converts comas in dots before parsing the 
	* string.
	* @param str The string containing the number
	* @return The decoded value
	* @throws NumberFormatException If 'str' does not represent a valid number
	*/
	public static double getDouble(String str)
		{ return Double.parseDouble(str.trim().replace(",",".")); }
		
	/* ------------------------------------------------------------ */
	/**
	* Get a double value as a string but to a certain number of decimals. 
	* If the strings of digits is shorter than the number of required 
	* decimals, the missing decimals are filled with 0. This method is 
	* used when a number has to be printed in a exactly fixed number of
	* digits. For instance 
	* <table><tr><td>14.567 <td>called with 3 decimals ==> return '14.567'
	*        <tr><td>14     <td>called with 3 decimals ==> return '14.000'
	*        <tr><td>0.00567<td>called with 3 decimals ==> return '0.006'
	* </table>
	* NaN and infinite values are returned in their default string form.
	*/
	public static String doubleToString(double d, int nbOfDecimals)
	{ 
		// NaN and infinite values skip the digit loop, because 0.1*val would never drop below 1
		// for them.
		if ((!Double.isNaN(d)) && (!Double.isInfinite(d)))      
		{ 
			// A negative count is treated as 0, so the result has no decimal point.
			if (nbOfDecimals<0) nbOfDecimals = 0;
			// Digits are produced from the magnitude. The sign is added at the end.
			boolean neg=false; if (d<0.0) {neg=true;d=0.0-d;}
			int i; double val, digit;
			// Scales the decimals into the integer part: 14.567 with 3 decimals becomes 14567.
			for(i=0;i<nbOfDecimals;i+=1) d = d * 10.0;
			// Adding 0.5 before the digits are truncated with (int) rounds half up: 0.00567*1000 =
			// 5.67, plus 0.5 gives 6.17, and the digit is 6.
			val = d + 0.5; // *** round off 
			StringBuffer s = new StringBuffer();
			do 
			{
				// IEEEremainder returns a value in [-5,5], so it is shifted into [0,10). For
				// 14567.5 this is 14567.5-14570 = -2.5, plus 10 gives 7.5, so the digit is 7.
				digit = Math.IEEEremainder(val,10.0); if (digit < 0.0) digit += 10.0; else if (digit >= 10.0) digit-=10.0;
				s.append((char) ('0'+(int) digit));
				// Scaling a large finite value can reach Infinity, which the loop never reduces.
				// This limit turns that case into an exception instead of an endless loop.
				if (s.length()>1000) 
					throw new RuntimeException("Numbers : Breaking 'doubleToString' loop, double value is '"+val+"'");
				val = 0.1*val;
			} while (val>=1.0);
			while (s.length()<=nbOfDecimals) s.append('0');
			// Digits are stored least significant first. For 0.006 the buffer "6" is padded to
			// "6000", the dot goes in at index 3 to give "600.0", and reversing gives "0.006".
			if (nbOfDecimals>0) s.insert(nbOfDecimals,'.');
			// The minus is appended before the reversal so that it ends up at the front. A
			// negative value that rounds to zero keeps it, for example "-0.000".
			if (neg) s.append('-'); s.reverse();
			return s.toString();
		}
		else return ((Double) d).toString();
	}

	/* ------------------------------------------------------------ */
	/**
	* Convert a double to a string. However, if the "Limit decimals"
	* preference is set, the value is printed with the specified
	* number of decimal digits and trailing zeros are
	* removed if the corresponding pref is set 
	* @param d The number
	* @return The string (representation)
	*/
	public static String doubleToStringWithRoundCheck(double d)
	{
		// When rounding is off, the full Double.toString form is returned.
		if (PreferenceManager.roundDisplayAttributeValues())
		{
			String s = Numbers.doubleToString(d,PreferenceManager.getLimitDecimals());
			if (PreferenceManager.stripTrailingZeros() && isFiniteDouble(d)) 
			{
				// BigDecimal strips the zeros exactly on the decimal text: "14.000" becomes "14".
				// toPlainString keeps "100.000" as "100" instead of "1E+2".
				BigDecimal dd = new BigDecimal(s);
				s = dd.stripTrailingZeros().toPlainString();
			}
			return s;
		}
		else return ((Double) d).toString();	
	}

	/* ------------------------------------------------------------ */
	/**
	* Use {@link Numbers#clean(double,double,int,double)} assuming base 10,
	* 3 iterations at most and a tolerance of 1/1000000. This is used 
	* to compare a double expected to have few decimal digits (like 3) to 
	* some integer value
	* @param d A double
	* @return A double for which a returned value 
	* <table><tr><td>5.999999999</td><td> 6.0</td>
	*        <tr><td>6.001       </td><td> 6.001</td>
	* </table>
	*/
	public static double clean(double d)
	  { return clean(d,10.0,3,1e-6); }

	/* ------------------------------------------------------------ */
	/**
	* Clean double numbers which have been rounded during successive 
	* calculations so that they should theoretically provide integer
	* (or few decimal digits) results.<br> The method multiplies the double <b>d</b>
	* by the <b>base</b> at most <b>maxIter</b> times. 
	* It breaks as soon as the scaled value is sufficiently close
	* to the corresponding rounded value, and returns that rounded value
	* divided back by the base. If d is 0, maxIter is not positive or
	* tolerance is not positive, d is returned unchanged.
	* @param d  Double to clean
	* @param base Usually 10
	* @param maxIter Maximum number of multiplication iterations
	* @param tolerance The tolerance to be used
	*/
	public static double clean(double d, double base, int maxIter, double tolerance)
	{
		// With zero, no iterations or no positive tolerance, there is nothing to scale or compare,
		// so d is returned as is.
		if ((d==0.0) || (maxIter<=0) || (tolerance<=0.0)) return d;
		double l = d;
		for (int i=0;i<maxIter;i+=1)
		{
			// Math.round returns a long, which is compared as a double here.
			double rounded = Math.round(l);
			// An exact integer at any scale means d already has few enough decimals, so the
			// original is returned unscaled.
			if (rounded==l) return d;					// *** already an integer ==> return d
			// Only d, d*base, ..., d*base^(maxIter-1) are tested. Example: 1.2300000001 becomes
			// 123.000000001 after two multiplications and is within 1e-6 of 123, so 1.23 is
			// returned. 6.001 never gets close enough and is returned unchanged.
			if (Math.abs(rounded-l)< tolerance) 		// *** successful completion
			{
				// Divides once per multiplication done, undoing the scaling: 123/10/10 gives 1.23.
				for (int j=0;j<i;j++) rounded = rounded / base; 	// *** denormalisation
				return rounded;
			}
			else l = l * base;							// *** next multiplication
		}
		// No scale came within tolerance, so the input is kept.
		return d;
}

	/* ------------------------------------------------------------ */
	/**
	* Print a number as a bit mask
	*/
	public static String bit(int c, int nb) 
	{ 
		StringBuffer s = new StringBuffer(nb);
		// The low bit is taken first and the buffer is reversed afterwards. Bits above nb are
		// dropped and the shift keeps the sign: bit(5,4) = "0101" and bit(-1,4) = "1111".
		for (int i=0;i<nb;i+=1) { s.append((char) ('0'+(c&0x01))); c = c >> 1; }
		return s.reverse().toString();
	}

	/* ------------------------------------------------------------ */
	/**
	* If alpha does not differ from target by more than the specified
	* tolerance, return target; otherwise return alpha. This method is used
	* in equality test after mathematical operations that included
	* slight rounding errors.
	* @param target The target (exact) value
	* @param tolerance If alpha differs from target with no more, return target
	* @param alpha The real value (potentially approximated)
	*/
	public static double target(double target, double tolerance, double alpha)
	{
		// The bound is inclusive: a difference exactly equal to tolerance still snaps to target.
		return (Math.abs(alpha - target) <= tolerance ? target : alpha);
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Compute the determinant of a 2x2 matrix
	*/
	public static double determinant2(double[][] m)
		{ return(m[0][0]*m[1][1]-(m[1][0]*m[0][1])); }
		
	/* ------------------------------------------------------------ */
	/**
	* Compute the determinant of a 3x3 matrix
	*/
	public static double determinant3(double[][] m)
	{
		// This is the rule of Sarrus over m[row][column]: three positive diagonal products and
		// three negative ones.
		return ((m[0][0]*m[1][1]*m[2][2]) + (m[1][0]*m[2][1]*m[0][2]) + (m[0][1]*m[1][2]*m[2][0])
  	      		- (m[0][2]*m[1][1]*m[2][0]) - (m[0][1]*m[1][0]*m[2][2]) - (m[1][2]*m[2][1]*m[0][0]));
	}

	/* ------------------------------------------------------------ */
	/**
	* Invert the 2x2 matrix in place; return false if it is singular
	*/
	public static boolean inverse2(double[][] m)
	{
		double dd = Numbers.determinant2(m);
		// Only an exact zero determinant is rejected. Nearly singular matrices are still inverted.
		if (dd==0.0) return false;
		// The inputs are copied before any write, because each output cell reads a cell that is
		// overwritten later. The result is [[d,-b],[-c,a]]/det for [[a,b],[c,d]].
		final double x11=m[1][1],x10=-m[1][0],x01=-m[0][1],x00=m[0][0];
		double idd = 1.0/dd;
		m[0][0] = idd*x11; m[0][1] = idd*x01;
		m[1][0] = idd*x10; m[1][1] = idd*x00;
		return true;
	}

	/* ------------------------------------------------------------ */
	/**
	* Invert the 3x3 matrix in place; return false if it is singular
	*/
	public static boolean inverse3(double[][] m)
	{
		double dd = Numbers.determinant3(m);
		if (dd==0.0) return false;
		
		// All cofactors are computed before m is modified. Each xij holds the cofactor of (j,i),
		// so the values written back form the adjugate, which is the transposed cofactor matrix.
		double x00=  m[1][1]*m[2][2] - m[2][1]*m[1][2];
		double x10=-(m[1][0]*m[2][2] - m[2][0]*m[1][2]);
		double x20=  m[1][0]*m[2][1] - m[2][0]*m[1][1];

		double x01=-(m[0][1]*m[2][2] - m[2][1]*m[0][2]);
		double x11=  m[0][0]*m[2][2] - m[2][0]*m[0][2];
		double x21=-(m[0][0]*m[2][1] - m[2][0]*m[0][1]);

		double x02=  m[0][1]*m[1][2] - m[1][1]*m[0][2];
		double x12=-(m[0][0]*m[1][2] - m[1][0]*m[0][2]);
		double x22=  m[0][0]*m[1][1] - m[1][0]*m[0][1];
		
		double idd = 1.0/dd;
		m[0][0] = idd*x00; m[0][1] = idd*x01; m[0][2] = idd*x02;
		m[1][0] = idd*x10; m[1][1] = idd*x11; m[1][2] = idd*x12;
		m[2][0] = idd*x20; m[2][1] = idd*x21; m[2][2] = idd*x22;

		return true;
	}

	/* ------------------------------------------------------------ */
	/**
	* Check if a String represents a valid number (without exception throw).
	*/
	public static boolean isNumber(String s)
	{
		if (s==null) return false;
		// Accepts whatever Double.parseDouble accepts, including surrounding spaces, "NaN",
		// "Infinity" and a "d" or "f" suffix. There is no comma conversion, so "1,5" gives false.
		try { Double.parseDouble(s); }
		catch (NumberFormatException e) {return false; }
		return true;
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Check if a String represents a valid number containing only
	* decimal symbols.
	* @param s String to test
	* @return True if 's' only contains 0..9, '.', '+', '-', 'e' or 'E'
	* and is a valid number. Note that values like "NaN" or "Infinity"
	* return false.
	*/
	public static boolean isDecimalNumber(String s)
	{
		if (s==null) return false;
		// This filter rejects letters other than e/E, spaces and commas. Strings that pass it but
		// are malformed, such as "1-2" or "e", are rejected by isNumber.
		for (int i=0;i<s.length();i+=1)
		{
			char c = s.charAt(i);
			boolean ok = false;
			if ((c >='0') && (c<='9')) 	   ok = true;
			else if (c=='.') 			   ok = true;
			else if (c=='+')			   ok = true;
			else if (c=='-')			   ok = true;
			else if (c=='e')			   ok = true;
			else if (c=='E')			   ok = true;
			if (!ok) return false;
		}
		// The same string is parsed again by isNumber to validate its structure.
		return isNumber(s);
	}

	/* ------------------------------------------------------------ */
	/**
	* Get a double from a string, parsing it character by character.
	* If the string is not well formed, an exception is thrown 
	* @param s The string containing the number
	* @return The parsed value
	* @throws IllegalArgumentException If an invalid character is met
	*/
	public static double parseDouble(String s)
	{
		double d = 0.0;
		int i=0;
		boolean neg = false;
		boolean dec = false;
		boolean exp = false; 
		boolean nexp = false;
		int  edec =0;
		double scaler = 1.0;
		// An empty string returns 0.0. A '+' after the exponent letter is treated as an invalid
		// character, so "1e+5" throws.
		while (i<s.length())
		{
			char c = s.charAt(i);
			// A sign is accepted only at index 0. A '-' anywhere else is accepted only once an 'e'
			// has been seen, and then it marks the exponent as negative.
			if      ((c=='-')&&(i==0)){ neg = true; }
			else if ((c=='+')&&(i==0)){  }
			else if ((c=='.')&&(dec==false)){ dec=true; }
			else if (((c=='e')||(c=='E'))&&(exp==false)) { exp = true; }
			else if ((c=='-')&&(i>0)&&(exp==true)){ nexp = true; }
			else
			{
				int digit = c - '0';
				if ((digit<0)||(digit>9))
					throw new IllegalArgumentException("Numbers : Invalid character '"+c+"' at "+i+" in number '"+s+"'");
				else
				{
					// Exponent digits accumulate as an integer. Fraction digits add digit*scaler,
					// so "0.25" gives 0.2 and then 0.2+0.05.
					if (exp) edec = edec*10+digit;
					else if (dec) {scaler = scaler / 10.0; d += digit*scaler; }
					else d = d*10.0 + digit;
				}
			}
			i+=1;
		}
		// An exponent of 0 leaves d unchanged. Example: "-1.25e2" gives 1.25*100 = 125, and the
		// sign makes it -125.
		if (edec!=0)
		{
			if (nexp) d = d / Math.pow(10.0,edec);
			else	  d = d * Math.pow(10.0,edec);
		}
		if (neg) return -d;
		return d;
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Computes x<sup>n</sup> for small values of <code>n</code> by
	* repeated multiplication. An exponent of 0 returns 1.
	* @param x The base
	* @param n The exponent (must not be negative)
	* @return x<sup>n</sup>
	* @throws IllegalArgumentException If n is negative
	*/
	public static int pow(int x, int n)
	{
		if (n<0)  throw new IllegalArgumentException("Numbers : Invalid exponent "+n);
		if (n==0) return 1;
		if (n==1) return x;
		int xi = x;
		// Takes n-1 multiplications, and the int result wraps silently on overflow: pow(2,31)
		// gives Integer.MIN_VALUE.
		for (int i=1;i<n;i+=1) { xi *= x; }
		return xi;
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Transform a positive or negative integer into a human readable string 
	* (typically for printing bytes numbers in reports). 
	* The method introduce dots to split the number every 3 digits.
	*/
	public static String niceInt(int v)
	{
		// Zero needs this shortcut because the loop below would produce an empty string.
		if (v == 0) return "0";
		boolean neg = false;
		if (v < 0) {	neg = true; v = -v; }
		StringBuilder s = new StringBuilder();
		while (v != 0)
		{
			// Groups of three digits are taken from the right: 1234567 gives 567, then 234, then
			// 1.
			int n = v % 1000;
			v = v / 1000;
			if (s.length()>0) s.insert(0, ".");
			String slice = ""+n;
			// Only groups that have a higher group in front of them are padded, so the leading
			// group keeps its natural width. For example, 1000005 gives "1.000.005".
			if (v != 0) slice = Strings.lpad(slice, 3, '0');
			s.insert(0, slice);
		}
		if (neg) s.insert(0, "-");
		return s.toString();
	}

	/* ------------------------------------------------------------ */
	/**
	* Helper: round near-integers
	*/
	private static double snapToInteger(double x)
	{
		// Math.rint rounds halves to even, for example 2.5 to 2.0. Such values are still 0.5 away
		// from r, so they are never snapped.
		double r = Math.rint(x); // round-half-even
		// The tolerance is absolute (1e-6), not relative to the magnitude of x.
		if (Math.abs(x - r) < 1e-6) return r;
		return x;
	}

	/**
	* Try to write a double number as simply as possible assuming a 
	* specific number of decimal digits. If x (or x scaled by a power
	* of 10 up to 10^p) is close to an integer, the snapped value
	* (scaled back) is returned.
	* @param x The input number
	* @param p The specific number of decimals (digits after the comma)
	* @return The number written within tolerance or in a "more nice way"
	*/
	public static double nice(double x, int p)
	{
		double y = snapToInteger(x);
		// A changed value means x was within 1e-6 of an integer. An exact integer is not changed
		// here; it falls through the loop and is returned as is.
		if (y != x) return y;
		
		double power = 1.0;
		for (int i=0;i<p;i+=1)
		{
			power = 10.0*power;
			// At scale 10^k the tolerance on x is 1e-6/10^k. Example: 0.1999999999*10 =
			// 1.999999999 snaps to 2, giving 0.2, while 0.25 is left unchanged.
			double z = x*power;
			double w = snapToInteger(z);
			if (w != z) return w/power;
		}
			
		return x;
	}

	/**
	* Nice(x,3)
	*/
	public static double nice(double x)
		 { return nice(x,3); }

	
	/* ------------------------------------------------------------ */
	/**
	* Returns the signum function of the argument; 0 if the argument is 0, 1 if
	* the argument is greater than 0, -1 if the argument is less than 0 
	*/
	public static int sign(double f) 
	{
		// -0.0 equals 0 and returns 0. NaN fails both comparisons and returns 1.
		if (f == 0) return 0;
		if (f < 0) return -1;
		return 1;
	}

	/* ------------------------------------------------------------ */
	/**
	* Get a random number in [0;n[. If n is lower than 2, 0 is returned. 
	* @param n Upper exclusive boundary of the random number
	* @return A random number in [0;n[
	*/
	public static int nextRandomInt(int n)
		{ if (n < 2) return 0; else return rand.nextInt(n); }


	/* ------------------------------------------------------------ */
	/**
	* Compute x^2
	*/
	public static double square(double x)
		{ return x*x; }
		
	/* ------------------------------------------------------------ */
	/**
	* Compute x^2
	*/
	public static float square(float x)
		{ return x*x; }
					
	/* ------------------------------------------------------------ */
	/**
	* Compute floor() and cast into integer
	*/
	public static int floorToInt(double x)
		{ return (int) Math.floor(x); }
		
	/* ------------------------------------------------------------ */
	/**
	* Compute rounded() and cast into integer
	*/
	public static int roundToInt(double x)
		{ return (int) Math.round(x); }

	/* ------------------------------------------------------------ */
	/**
	* Divide two primitive integers <em>a</em> and <em>b</em> and returns the integer
	* quotient.
	*/
	public static int divInt(int a, int b) 
	{ 
		// Java integer division truncates toward zero, so -7/2 gives -3. A zero b throws
		// ArithmeticException.
		int q = a / b;
		return q; 
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Identity on an integer
	*/
	public static int asInt(int v)
		{ return v; }

	/* ------------------------------------------------------------ */
	/**
	* Add two long 
	*/
	public static long addLong(long x, long y)
		{ return x+y; }
	
	/* ------------------------------------------------------------ */
	/**
	* Add a long and (a widen) integer
	*/
	public static long addLongInt(long x, int y)
		{ return x+y; }
		
	/* ------------------------------------------------------------ */
	/**
	* Substract two long 
	*/
	public static long subLong(long x, long y)
		{ return x-y; }
		
	/* ------------------------------------------------------------ */
	/**
	* Substract a (widen) integer from a long
	*/
	public static long subLongInt(long x, int y)
		{ return x-y; }
		
	/* ------------------------------------------------------------ */
	/**
	* Multiply two long 
	*/
	public static long mulLong(long x, long y)
		{ return x*y; }

	/* ------------------------------------------------------------ */
	/**
	* Multiply a long by an integer 
	*/
	public static long mulLongInt(long x, int y)
		{ return x*y; }

	/* ------------------------------------------------------------ */
	/**
	* Divide two long 
	*/
	public static long divLong(long x, long y)
		{ return x/y; }

	/* ------------------------------------------------------------ */
	/**
	* Divide a long and word size integer 
	*/
	public static long divLongInt(long x, int y)
		{ return x/y; }



	
	/* ------------------------------------------------------------ */
	/**
	* Allocate a byte array 
	*/
	public static byte[] allocateByteArray(int size)
		{ byte[] ba = new byte[size]; return ba; }

	/* ------------------------------------------------------------ */
	/**
	* Return index or -1 if not present 
	*/
	public static int indexOf(int[] buff, int w)
	{
		// A null array counts as not found. The index of the first match is returned.
		if (buff==null) return -1;
		int i=0;
		while (i<buff.length) 
		{
			if (buff[i]==w) return i;
			i+=1;
		}
		return -1;
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Check if an int array is containing a specific word
	* @param buff The array (may be null)
	* @param w The word to look for
	* @return True if the word is present
	*/
	public static boolean listContains(int[] buff, int w)
		{ if (Numbers.indexOf(buff,w)>=0) return true; else return false; }

	/* ------------------------------------------------------------ */
	/**
	* Get size of an array 
	*/
	public static int arrayLength(Object buffer)
	{
		// Primitive arrays are not Object[], so each element type needs its own check. A non-array
		// object returns 0, just as null does.
		if (buffer==null) return 0;
		if (buffer instanceof boolean[]) return ((boolean[]) buffer).length;
		if (buffer instanceof byte[]) 	 return ((byte[]) buffer).length;
		if (buffer instanceof short[])   return ((short[]) buffer).length;
		if (buffer instanceof int[])     return ((int[]) buffer).length;
		if (buffer instanceof long[])    return ((long[]) buffer).length;
		if (buffer instanceof float[])   return ((float[]) buffer).length;
		if (buffer instanceof double[])  return ((double[]) buffer).length;
		if (buffer instanceof char[])    return ((char[]) buffer).length;
		// This also covers reference and multi-dimensional arrays, counting only the outer
		// dimension.
		if (buffer instanceof Object[])  return ((Object[]) buffer).length;	
		return 0;
	}

	/* ------------------------------------------------------------ */
	/**
	* Get byte at index
	*/
	public static byte getArrayByte(byte[] buff, int index) 	
		{ return buff[index]; } 

	/* ------------------------------------------------------------ */
	/**
	* Set byte at index
	*/
	public static void setArrayByte(byte[] buff, int index, byte val)
		{ buff[index] = val; }

	/* ------------------------------------------------------------ */
	/**
	* Get byte at index (makes it positive)
	*/
	public static int getArrayByteAsInt(byte[] buff, int index)	
		{ return (buff[index] &0xFF); } 

	/* ------------------------------------------------------------ */
	/**
	* Set word at index converting it to a byte
	*/
	public static void setArrayByteAsInt(byte[] buff, int index, int val)
		{ buff[index] = (byte) val; }
		
	/* ------------------------------------------------------------ */
	/**
	* Copy blocks 
	* @param src Source buffer
	* @param oSrc Offset in source
	* @param dest Target buffer
	* @param oDest Offset in target
	* @param size Number of bytes to copy
	*/
	public static void byteArrayCopy(byte[] src, int oSrc, byte[] dest, int oDest, int size)
	{
		boolean ok = true;
		if (size<0) ok = false;
		// Bounds are checked here so that the exception message carries the offsets and lengths.
		if ((oSrc<0)  || (oSrc +size>src.length)) ok = false;
		if ((oDest<0) || (oDest+size>dest.length)) ok = false;
		if (!ok)
			throw new IllegalArgumentException("Numbers : Invalid array copy: "+oSrc+" ("+src.length+") to "+oDest+" ("+dest.length+") size "+size);
		System.arraycopy(src,oSrc,dest,oDest,size);
	}
		
	/* ------------------------------------------------------------ */
	/**
	* Convert int bits to a float value
	*/
	public static float intBitsToFloat(int val)
		{ return Float.intBitsToFloat(val);  }
		
	/* ------------------------------------------------------------ */
	/**
	* Convert a float value to its int bits
	*/
	public static int floatToIntBits(float val)
		{ return Float.floatToIntBits(val);  }
		
	/* ------------------------------------------------------------ */
	/**
	* Convert long bits to a double value
	*/
	public static double longBitsToDouble(long val)
		{ return Double.longBitsToDouble(val);  }
		
	/* ------------------------------------------------------------ */
	/**
	* Convert a double value to its long bits
	*/
	public static long doubleToLongBits(double val)
		{ return Double.doubleToLongBits(val); }
		
	/* ------------------------------------------------------------ */
	/**
	* Build a long from two integers
	*/
	public static long createLong(int hi, int lo)
		{ return ((hi & 0xFFFFFFFFL)) << 32 | ((lo & 0xFFFFFFFFL)); }
	
	/* ------------------------------------------------------------ */
	/**
	* Extract high part
	*/
	public static int getLongHighPart(long l)
	 	{ return (int) (l >> 32); }
	
	/* ------------------------------------------------------------ */
	/**
	* Extract low part
	*/
	public static int getLongLowPart(long l)
		{ return (int) (l & 0xFFFFFFFF); }
					
	/* ------------------------------------------------------------ */
	/**
	* Return minimum of two integers
	*/
	public static int minInt(int x, int y)
		{ if (y<x) return y; else return x; }
					
	/* ------------------------------------------------------------ */
	/**
	* Return maximum of two integers
	*/
	public static int maxInt(int x, int y)
		{ if (y>x) return y; else return x; }
					
	/* ------------------------------------------------------------ */
	/**
	* Return minimum of two longs
	*/
	public static long minLong(long x, long y)
		{ if (y<x) return y; else return x; }
					
	/* ------------------------------------------------------------ */
	/**
	* Return maximum of two long
	*/
	public static long maxLong(long x, long y)
		{ if (y>x) return y; else return x; }

	/* ------------------------------------------------------------ */
	/**
	* Widen an int to a long  
	*/
	public static long intToLong(int i)
		{ return i; }

	/* ------------------------------------------------------------ */
	/**
	* Narrow a long to an int; the value may be truncated 
	*/
	public static int longToInt(long l)
		{ return (int) l; }
							
	/* ------------------------------------------------------------ */
	/**
	* Narrow a double to an int; the value may be truncated 
	*/
	public static int doubleToInt(double w)
		{ return (int) w; }

	/* ------------------------------------------------------------ */
	/**
	* Narrow a double to a long; the value may be truncated 
	*/
	public static long doubleToLong(double d)
		{ return (long) d; }

	/* ------------------------------------------------------------ */
	/**
	* Widen a long to a double 
	*/
	public static double longToDouble(long l)
		{ return (double) l; }
			
	/* ------------------------------------------------------------ */
	/**
	* Helper
	*/
	public static int compareLong(long x, long y)
		{ if (x<y) return -1; else if (x>y) return 1; else return 0; }
		
	/* ------------------------------------------------------------ */
	/**
	* Helper
	*/
	public static int compareLongInt(long x, int y)
		{ if (x<y) return -1; else if (x>y) return 1; else return 0; }
	
	/* ------------------------------------------------------------ */
	/**
	* Helper
	*/
	public static int compareIntegers(int x, int y)
		{ if (x<y) return -1; else if (x>y) return 1; else return 0; }
		
	/* ------------------------------------------------------------ */
	/**
	* Helper
	*/
	public static boolean equalsLong(long x, long y)
		{ if (x==y) return true; else return false; }
		
	/* ------------------------------------------------------------ */
	/**
	* Helper
	*/
	public static boolean equalsLongInt(long x, int y)
		{ if (x==y) return true; else return false; }
		
	/* ------------------------------------------------------------ */
	/**
	* Multiplies a long by a double factor and truncates the result to a long
	*/
	public static long scaleLong(long m, double factor)
		{ return (long) ((double) m*factor); }
	
	/* ------------------------------------------------------------ */
	/**
	* Encode a set of bytes into a base64String
	*/
	public static String encodeBase64(byte[] buf)
		{ return Base64.toBase64(buf).toString(); }
	
	/* ------------------------------------------------------------ */
	/**
	* Decode a base64String into a set of bytes
	*/
	public static byte[] decodeBase64(String s)
		{ return Base64.fromBase64(s); }

	/* ------------------------------------------------------------ */
	/**
	* Count the number of groups
	* 
	* @param totalCount Total number of data
	* @param groupSize Size of a group
	* @return The number of groups to be asked
	* @see #countGroupsLong(long, int)
	*/
	public static int countGroupsInt(int totalCount, int groupSize)
	{
		// Ceiling division: 10 items in groups of 3 give 4 groups. A groupSize of 0 throws
		// ArithmeticException.
		if (totalCount<=0) return 0;
		return ((totalCount-1) / groupSize)+1; 
	}

	/* ------------------------------------------------------------ */
	/**
	* Count the number of groups
	* 
	* @param totalCount Total number of data
	* @param groupSize Size of a group
	* @return The number of groups to be asked
	* @see #countGroupsInt(int, int) 
	*/
	public static int countGroupsLong(long totalCount, int groupSize)
	{
		if (totalCount<=0) return 0;
		// The cast applies to the quotient before the +1.
		return (int) ((totalCount-1) / groupSize)+1; 
	}

	/* ------------------------------------------------------------ */
	/**
	* Count number of ids in the current group
	* 
	* @param totalCount total count
	* @param groupSize max group size
	* @param groupIndex indicial order of the current group
	* @return groupSize, except for the last group which gets the remainder
	* @see #getGroupSizeLong(long, int, int)
	*/
	public static int getGroupSizeInt(int totalCount, int groupSize, int groupIndex)
	{
		// With 10 items in groups of 3, index 3 gives 1. Indices at or beyond countGroupsInt give
		// zero or a negative size.
		int min = groupIndex*groupSize;
		int max = min+groupSize; 
		if (max>totalCount) max = totalCount;
		return max-min;
	}

	/* ------------------------------------------------------------ */
	/**
	* Count number of ids in the current group
	* 
	* @param totalCount total count
	* @param groupSize max group size
	* @param groupIndex indicial order of the current group
	* @return groupSize, except for the last group which gets the remainder
	* @see #getGroupSizeInt(int, int, int)
	*/
	public static int getGroupSizeLong(long totalCount, int groupSize, int groupIndex)
	{
		// Widening before the multiplication keeps groupIndex*groupSize from overflowing int.
		long min = (long) groupIndex*groupSize;
		long max = min+groupSize; 
		if (max>totalCount) max = totalCount;
		return (int) (max-min);
	}

	/* ------------------------------------------------------------ */
	/**
	* Simply prints a long with a dot every 3 characters
	*/
	public static String toDottedNumber(long l)
	{
		boolean neg = false;
		if (l<0) neg=true;
		StringBuilder sb = new StringBuilder();
		sb.append(Math.abs(l));
		// nb is the number of dots and first is the width of the leading group (1 to 3 digits).
		int nb = (sb.length()-1)/3;
		int first = sb.length() - (nb*3); 
		int hi=nb-1;
		for (int i=0; i<nb;i+=1,hi-=1)
		{
			// Dots are inserted from the right so that earlier positions stay valid. For 1234567
			// (first=1, nb=2), a dot at 4 gives "1234.567", then a dot at 1 gives "1.234.567".
			sb.insert(first+3*hi, '.');
		}
		if (neg) sb.insert(0, '-');
		return sb.toString();
	}
		
	/* ------------------------------------------------------------ */
	/**
	* Put a segment of an array into a byte buffer
	* @param  mOut Target buffer
	* @param  buffer Source array
	* @param  start Start of the segment to copy
	* @param  length Number of bytes to copy
	*/
	public static void putArrayIntoByteBuffer(ByteBuffer mOut, byte[] buffer, int start, int length)
		{ mOut.put(buffer, start, length); }

	/* ------------------------------------------------------------ */
	/**
	* Hexa, 16
	* @param  s String to parse
	* @return  result
	*/
	static public int 	fromHexString(String s) 
		{ return Integer.parseInt(s,16); }

	/**
	* Base, 16
	* @param  i
	* @return  string
	*/
	static public String toHexString(int i) 		
	{ return Integer.toString(i,16); }

	/**
	* Hyperbolic cosine
	* @param  i Input value
	* @return  The hyperbolic cosine
	*/
	static public double cosh(double i) 
	{ return Math.cosh(i); }


	/* ------------------------------------------------------------ */
	/**
	* Get next power of two. Calculate the smallest 2^n such as 2^n>=x
	* (1 if x is not positive).
	* @param x The value
	* @return The power of two
	*/
	public static int getNextPowerOfTwo(int x)
	{
		// A non-positive x gives 1, the smallest power of two. Otherwise 5 gives 8 and 8 stays 8.
		if (x<=0) return 1;
		int s = 1;
		while (s<x) s = s<<1;
		return s;
	}

	/* ------------------------------------------------------------ */
	/* Converts a double to a String, appending ".0" when it contains
	 * no dot
	 */
	public static String toFloatString(double d)
	{
		String s = Double.toString(d);
		// For finite values Double.toString already includes a dot, as in "1.0E10", so the suffix
		// only applies to forms without one.
		if (!s.contains(".")) s = s+".0";
		return s;
	}

	/* ------------------------------------------------------------ */
	/**
	* Square a double number
	* @param  x The number
	* @return  x*x
	*/
	static public double sqr(double x) 
		{ return(x*x);  }

	/* ------------------------------------------------------------ */
	/**
	* Square root a double number
	* @param  x The number
	* @return  The square root
	*/
	static public double sqrt(double x) 
		{ return Math.sqrt(x); }

	/* ------------------------------------------------------------ */
	/**
	* Hypot of two  double number
	* @param  x First value
	* @param  y Second value
	* @return  sqrt(x*x+y*y)
	*/
	static public double hypot(double x, double y) 
		{ return Math.hypot(x,y); }

	/* ------------------------------------------------------------ */
	/**
	* Clamp an double value to a range 
	* @param  x The value
	* @param  a Lower bound
	* @param  b Upper bound
	* @return  The clamped value
	*/
	public static double clampDouble(double x, double a, double b)
	{
		// The lower bound is tested first, so if a > b every x below a returns a.
		if (x<a) return a;
		if (x>b) return b;
		return x;
	}

	/* ------------------------------------------------------------ */
	/**
	* Clamp an float value to a range 
	* @param  x The value
	* @param  a Lower bound
	* @param  b Upper bound
	* @return  The clamped value
	*/
	public static float clampFloat(float x, float a, float b)
	{
		if (x<a) return a;
		if (x>b) return b;
		return x;
	}


	/* ------------------------------------------------------------ */
	/**
	* Clamp an int value to a range 
	* @param  x The value
	* @param  a Lower bound
	* @param  b Upper bound
	* @return  The clamped value
	*/
	public static int clampInt(int x, int a, int b)
	{
		if (x<a) return a;
		if (x>b) return b;
		return x;
	}
	
	/* ------------------------------------------------------------ */
	/**
	* Unsigned shift right (the default shift is signed)
	*/
	public static int unsignedShiftRight(int x, int p)
	{
		// Zeros are shifted in from the left: -1 >>> 28 gives 15. Java uses only the low 5 bits of
		// p, so p = 32 returns x.
		return x >>> p;
	}

	/* ------------------------------------------------------------ */
	/**
	* Check that a double is neither infinite nor NaN
	* @param  w The value
	* @return  True if finite
	*/
	static public boolean isFiniteDouble(double w) 
	{ 
		if (Double.isInfinite(w)) return false;
		if (Double.isNaN(w)) 	 return false;
		return true;
	}

	/* ------------------------------------------------------------ */
	/**
	* Generate a new random UUID
	* @return The string representation of the guid
	*/
	public static String getNewGUID()
	   { return java.util.UUID.randomUUID().toString(); }

	/* ------------------------------------------------------------ */
	/**
	* Return the predefined GUID made of zeros
	* @return The zero GUID string
	*/
	static public String getZeroGUID() 
		{ return "00000000-0000-0000-0000-000000000000"; }
		
	/* ------------------------------------------------------------ */
	/**
	* Return the predefined GUID made of nines
	* @return The nine GUID string
	*/
	static public String getNineGUID() 
	   { return "99999999-9999-9999-9999-999999999999"; }
		
		
	/* ------------------------------------------------------------ */
	/**
	* Converts a long into its decimal string.
	* @param  L The value
	* @return  string 
	*/	
	static public String longToUniqueString(long L)
	{
		return  ""+L;
	}

	/* ------------------------------------------------------------ */
	/** 
	* No instantiation of this class
	*/
	private Numbers()
		{ }
		
	/* ------------------------------------------------------------ */
	/**
	* Initialise the random number generator
	*/
	static 
	{ rand = new Random(); }	
}
// *** end ***
