/*
 * Represents a signed 64-bit two's-complement integer as two doubles, each an unsigned 32-bit word
 * (high and low) that the private constructor checks to be a whole number in [0, 2^32). Fields are
 * set only in the constructor, so no value changes after construction. Arithmetic results pass
 * through fromHighLow, which carries from the low word into the high word and wraps the high word
 * modulo 2^32, so sums and products wrap modulo 2^64. Signed methods such as mul, div, divInt,
 * getDouble and getRadixString first take magnitudes through negate. Parsing and printing build on
 * add, mul, modInt and divInt.
 */
package com.torvibex.tool;

import java.util.Comparator;

public final class longHL implements Comparable<longHL>, Comparator<longHL>
{
	
	//*--------------------------------------------------------------------------*/
	
	public static longHL MAX_VALUE = new longHL(2147483647, 4294967295L);
	
	/**
	 * MAX_VALUE above (high 2^31-1, low all ones) is 2^63-1; MIN_VALUE has only the sign bit set
	 * and is -2^63.
	 */
	public static longHL MIN_VALUE = new longHL(2147483648L, 0);
	
	/*--------------------------------------------------------------------------*/
	private double high;
	
	/**
	 * The sign is bit 31 of the high word, so high >= 2^31 means negative.
	 */
	private double low;
	
	// Builds the all-ones value once at class load; the instance is discarded.
	static
	{
		new longHL(4294967295L, 4294967295L);
	}
	
	/*--------------------------------------------------------------------------*/
	private longHL(
		double high, double low)
	{
		// Anything outside one unsigned 32-bit word is rejected, so callers must normalize first,
		// as fromHighLow does for arithmetic results.
		if ((high < 0) || (high >= 4294967296L)) {
			throw(
				new IllegalArgumentException(
					"longHL : Invalid high part of int64: " + high));
		}
		if ((low < 0) || (low >= 4294967296L)) {
			throw(
				new IllegalArgumentException(
					"longHL : Invalid low part of int64: " + low));
		}
		// NaN passes both range checks, since every comparison with it is false, but fails here
		// because NaN never equals its own floor.
		if (high != Math.floor(high)) {
			throw(
				new IllegalArgumentException(
					"longHL : Fractional high part of int64: " + high));
		}
		if (low != Math.floor(low))
		{
			throw(
				new IllegalArgumentException(
					"longHL : Fractional low part of int64: " + low));
		}
		this.high = high;
		this.low = low;
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isZero()
	{
		if ((high == 0) && (low == 0)) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isNonZero()
	{
		if (! this.isZero()) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL zero()
	{
		return (new longHL(0, 0));
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isOne()
	{
		if ((high == 0) && (low == 1)) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL one()
	{
		return(new longHL(0, 1));
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isPositive()
	{
		// Zero is neither positive nor negative; a clear sign bit (high below 2^31) means
		// positive.
		if (this.isZero()) return(false);
		if (high < 2147483648L) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isNegative()
	{
		if (this.isZero()) return(false);
		if (high >= 2147483648L) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	private static longHL fromHighLow(
		double high, double low)
	{
		// Whole multiples of 2^32 move from low into high; floor keeps this right for negative low
		// too, e.g. low -1 gives carry -1 and low 2^32-1, and (0, 2^32+5) becomes (1, 5). The high
		// word is then reduced modulo 2^32, dropping bits from 2^64 up.
		double carry = Math.floor(low / 4294967296L);
		low = low - (carry * 4294967296L);
		high += carry;
		high = high - (Math.floor(high / 4294967296L) * 4294967296L);
		return (new longHL(high, low));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL negate()
	{
		// Complements the high word and subtracts low from 2^32, equal to inverting both words and
		// adding one. A zero low word yields 2^32, so it is cleared and the one carried into high:
		// negating 2^32 = (1, 0) gives (2^32-1, 0). MIN_VALUE maps to itself.
		if (this.isZero()) return(this);
		double high = 4294967295L - this.high;
		double low = 4294967296L - this.low;
		if (low == 4294967296L)
		{
			low = 0;
			high += 1;
		}
		return(new longHL(high, low));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL add(longHL other)
	{
		// Word sums can reach 2^33-2; fromHighLow carries and wraps them, so (0, 2^32-1) + (0, 1)
		// gives (1, 0) and MAX_VALUE + 1 gives MIN_VALUE.
		return(longHL.fromHighLow(
			high + other.high, low + other.low));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL addInt(int other)
	{
		return(add(longHL.fromInt(other)));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL increase()
	{
		return(addInt(1));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL sub(longHL other)
	{
		// Subtraction is addition of the two's-complement negation and wraps the same way.
		return(add(other.negate()));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL subInt(int other)
	{
		return(sub(longHL.fromInt(other)));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL decrease()
	{
		return(subInt(1));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL mul(longHL other)
	{
		// A zero operand is returned as is, skipping the sign handling.
		if (this.isZero()) return(this);
		if (other.isZero()) return(other);
		
		int neg_a = 0; longHL a = this;
		if (this.isNegative()) { neg_a = 1; a = a.negate(); }
		int neg_b = 0; longHL b = other;
		if (other.isNegative()) { neg_b = 1; b = b.negate(); }
		
		// The low words are split into 16-bit halves, a0:a1 for a and a2:a3 for b, so their
		// product is a0*a2*2^32 + (a0*a3 + a1*a2)*2^16 + a1*a3. The a0*a2 term joins the cross
		// terms in the high word; high*high lies at 2^64 and is dropped.
		double a0 = Math.floor(a.low / 65536);
		double a1 = a.low - (a0 * 65536);
		double a2 = Math.floor(b.low / 65536);
		double a3 = b.low - (a2 * 65536);
		
		// Example: 65537 * 65537 has all four halves equal to 1, giving high 1 and low 2*65536 + 1
		// = 131073, i.e. 4295098369.
		longHL res = longHL.fromHighLow(
			(a.high * b.low) + (a.low * b.high) + (a0 * a2),
			(((a0 * a3) + (a1 * a2)) * 65536) + (a1 * a3));
		
		// The product of magnitudes is negated when exactly one operand was negative.
		if (neg_a + neg_b == 1) return(res.negate());
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL mulInt(int other)
	{
		return(mul(longHL.fromInt(other)));
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL div(longHL other)
	{
		if (other.isZero())
		{
			throw(new IllegalArgumentException(
				"longHL : Division by zero"));
		}
		if (other.isOne()) return(this);
		boolean neg_a = false;
		longHL a = this;
		if (this.isNegative())
		{
			neg_a = true;
			a = a.negate();
		}
		boolean neg_b = false;
		longHL b = other;
		if (other.isNegative())
		{
			neg_b = true;
			b = b.negate();
		}
		boolean neg = false;
		// The quotient of magnitudes is negated when exactly one operand is negative, so it
		// truncates toward zero: -7 / 2 gives -3.
		if (((neg_a == true) && (neg_b == false))
			|| ((neg_a == false) && (neg_b == true)))
		{
			neg = true;
		}
		// Shift-and-subtract long division: bI is the remaining dividend, and each round subtracts
		// b doubled as far as it fits while adding the matching power of two to res.
		longHL bI = a;
		longHL res = longHL.zero();
		while(bI.isLargerThanOrEqualTo(b))
		{
			longHL bNSh = b;
			longHL bNSc = longHL.one();
			if (bNSh.isSmallerThan(bI))
			{
				// Doubling stops once bNSh reaches 2^62, so it never wraps past 2^63.
				while(bNSh.isSmallerThan(bI) && (bNSh.high < 1073741824L))
				{
					bNSh = bNSh.mulInt(2);
					bNSc = bNSc.mulInt(2);
				}
				// An overshooting doubling is halved back. Example 115 / 20: 20 doubles to 160
				// (scale 8), halves to 80 (scale 4), leaving 35; then 40 halves to 20 (scale 1),
				// leaving 15, below 20, so the quotient is 5.
				if (bNSh.isLargerThan(bI))
				{
					bNSh = bNSh.divInt(2);
					bNSc = bNSc.divInt(2);
				}
			}
			bI = bI.sub(bNSh);
			res = res.add(bNSc);
		}
		if (neg == true) return(res.negate());
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL divInt(int other)
	{
		if (other == 0)
		{
			throw(new IllegalArgumentException(
				"longHL : Division by zero"));
		}
		if (other == 1) return(this);
		boolean neg_a = false;
		longHL a = this;
		if (this.isNegative())
		{
			neg_a = true;
			a = a.negate();
		}
		boolean neg_b = false;
		if (other < 0)
		{
			neg_b = true;
			other = -1 * other;
		}
		boolean neg = false;
		if (((neg_a == true) && (neg_b == false))
			|| ((neg_a == false) && (neg_b == true)))
		{
			neg = true;
		}
		// With high = a0*b + a1 and low = a2*b + r, the quotient is a0*2^32 + a2 + (a1*2^32 +
		// r)/b; the last part uses long division, where a1 < b keeps a1*2^32 + r within a long.
		double b = 0 + other;
		double a0 = Math.floor(a.high / b);
		double a1 = a.high - (b * a0);
		double a2 = Math.floor(a.low / b);
		double a3;
		a3 = (double)(
			( ((long)a1 * 4294967296L) + (long)(a.low - (b * a2)))
				/ (long)b);
		// a2 + a3 can pass 2^32, so fromHighLow carries it. Example (2^32 + 4) / 3: a0 0, a1 1, a2
		// 1, r 1, a3 = (2^32 + 1) / 3 = 1431655765, so low is 1431655766.
		longHL res = longHL.fromHighLow(a0, a2 + a3);
		if (neg == true)  return(res.negate());
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public final longHL mod(longHL other)
	{
		if (other.isZero())
		{
			throw(new IllegalArgumentException(
				"longHL : Modulo by zero"));
		}
		// Any value modulo one is zero.
		if (other.isOne()) return(longHL.zero());
		
		// The remainder of truncating division takes the dividend's sign: 115 mod 20 is 15, and -7
		// mod 2 is -7 - (-3 * 2) = -1.
		longHL res = this.sub(this.div(other).mul(other));
		return(res);		
	}
	
	/*--------------------------------------------------------------------------*/
	public final int modInt(int other)
	{
		if (other == 0)
		{
			throw(new IllegalArgumentException(
				"longHL : Division by zero"));
		}
		if (other == 1) return(0);
		
        // The signs recorded below do not reach the result; the remainder is that of the
        // magnitudes, so -7 modInt 3 gives 1.
        boolean neg_a = false;
        longHL a = this;
        if (this.isNegative())
        {
        	neg_a = true;
        	a = a.negate();
        }
        boolean neg_b = false;
        if (other < 0)
        {
        	neg_b = true;
        	other = -1 * other;
        }
        double b = 0 + other;
        double a0 = Math.floor(a.high / b);
        double a1 = a.high - (b * a0);
        double a2 = Math.floor(a.low / b);
        double a3 = (double)(
        	( ((long)a1 * 4294967296L) + (long)(a.low - (b * a2)))
        	/ (long)b);
        
        // The a0 and a2 parts are whole multiples of b, so only a1*2^32 + r matters, and removing
        // a3*b leaves its remainder.
        double rem = (double)((((long)a1 * 4294967296L) + (long)(a.low - (b * a2))) - ((long)a3 * (long)b));
        int irem = (int)rem;
        
        return(irem);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromInt(double other)
	{
		// Whole numbers in [-2^32, 2^32) are accepted; others fail in the constructor. Negatives
		// get an all-ones high word and low = other + 2^32, so -1 becomes (2^32-1, 2^32-1).
		if (other < 0)
		{
			return(new longHL(
				(double)4294967295L, other + 4294967296L));
		}
		else
		{
			return(new longHL(
				(double)0, other));
		}
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromDouble(double other)
	{
		// The fraction is cut toward zero: -2.7 gives -2. NaN and infinities reach the constructor
		// as NaN and throw its fractional-part exception.
		boolean neg = false;
		if (other < 0)
		{
			neg = true;
			other = -1 * other;
		}
		double res_a = Math.floor(other);
		double res_b = Math.floor(res_a / 4294967296L);
		double res_c = res_a - (res_b * 4294967296L);
		longHL res = longHL.fromHighLow(res_b, res_c);
		if (neg) return(res.negate());
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public final double getDouble()
	{
		boolean neg = false;
		longHL a = this;
		if (a.isNegative())
		{
			neg = true;
			a = a.negate();
		}
		double res = a.high * 4294967296L;
		res = res + a.low;
		// Double has only 52 bit mantissa (except for subnormals).
		// This will lose precision...
		if (neg) return(-res);
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromInts(
		double a, double b)
	{
		// a is the high word and b the low word; a negative int is lifted by 2^32 to its unsigned
		// value.
		if (a < 0) a = a + 4294967296L;
		if (b < 0) b = b + 4294967296L;
		return(new longHL(a, b));
	}
	
	/*--------------------------------------------------------------------------*/
	public final double getInt(int index)
	{
		// Index 0 selects the low word and any other index the high word.
		if (index == 0) return(this.low);
		return(this.high);
	}
	
	/*--------------------------------------------------------------------------*/
	public final double toInt()
	{
		// Applies the sign to the magnitude's low word only, so bits from 2^32 up are lost: 2^32 +
		// 3 gives 3, -5 gives -5.
		boolean neg = false;
		longHL a = this;
		if (a.isNegative())
		{
			neg = true;
			a = a.negate();
		}
		double res = a.low;
		if (neg) return(-res);
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromBytes(
		double a, double b, double c, double d,
			double e, double f, double g, double h)
	{
		// Signed bytes are lifted into 0..255; a is the most significant byte, a..d form the high
		// word and e..h the low word.
		if (a < 0) a = a + 256;
		if (b < 0) b = b + 256;
		if (c < 0) c = c + 256;
		if (d < 0) d = d + 256;
		if (e < 0) e = e + 256;
		if (f < 0) f = f + 256;
		if (g < 0) g = g + 256;
		if (h < 0) h = h + 256;
		
		return(longHL.fromInts(
			(a * 16777216) + (b * 65536) + (c * 256) + d,
			(e * 16777216) + (f * 65536) + (g * 256) + h));
	}	
	
	/*--------------------------------------------------------------------------*/
	public final double getByte(int index)
	{
		// Index 0 is the least significant byte, so getByte(7) returns fromBytes's first argument;
		// for 0x0102, getByte(0) is 2 and getByte(1) is 1.
		double a = (index < 4) ? this.low : this.high;
		int loops = (index < 4) ? (index) : (index - 4);
		for (int i = 0; i < loops; i++)
		{
			a = Math.floor(a / 256);
		}
		a = a % 256;
		return(a);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromLong(long a)
	{
		// The arithmetic shift copies the sign into the upper bits, which the mask clears, so -1L
		// becomes (2^32-1, 2^32-1).
		long b = a >> 32;
		long c = a & 4294967295L;
		return(new longHL(
			b & 4294967295L,
			c & 4294967295L));
	}
	
	/*--------------------------------------------------------------------------*/
	public final long getLong() {
		long res = 0;
		// Inverse of fromLong: the high word fills bit 32 upward, sign bit included.
		res = (long)high & 4294967295L;
		res = res << 32;
		res |= (long)low & 4294967295L;
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isEqualTo(longHL other)
	{
		// Both words are kept normalized, so each value has one pair and comparing words decides
		// equality.
		if ((other.high == high)
			&& (other.low == low)) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isNotEqualTo(longHL other)
	{
		if (! isEqualTo(other)) return(true);
		return(false);
	}
	
	@Override
	/*--------------------------------------------------------------------------*/
	public final int compareTo(longHL other)
	{
		// Values of opposite sign are ordered by sign; otherwise by the sign of the difference
		// this - other, which cannot wrap.
		if (this.isNegative() != other.isNegative()) return(this.isNegative() ? -1 : 1);
		longHL sub = this.sub(other);
		if (sub.isZero()) return(0);
		if (sub.isNegative()) return(-1);
		return(1);
	}
	
	@Override
	/*--------------------------------------------------------------------------*/
	public final int compare(longHL other, longHL another)
	{
		// Orders its two arguments and ignores the instance it is called on.
		return(other.compareTo(another));
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isLargerThan(longHL other)
	{
		if (this.compareTo(other) > 0) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isLargerThanOrEqualTo(longHL other)
	{
		if (this.compareTo(other) >= 0) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isSmallerThan(longHL other)
	{
		if (this.compareTo(other) < 0) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public final boolean isSmallerThanOrEqualTo(longHL other)
	{
		if (this.compareTo(other) <= 0) return(true);
		return(false);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL max(longHL a, longHL b)
	{
		// Ties return a; min behaves the same way.
		if (b.isLargerThan(a)) return(b);
		return(a);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL min(longHL a, longHL b)
	{
		if (b.isSmallerThan(a)) return(b);
		return(a);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromRadixString(String str, int radix)
	{
		if ((radix < 2) || (radix > 36))
		{
			throw(new IllegalArgumentException(
				"longHL : Invalid radix: " + radix));
		}
		// The strings "0" and "1" are returned directly; a single leading '-' is stripped and
		// applied by negating at the end.
		if (Strings.equals(str, "0"))
		{
			return(longHL.zero());
		}
		if (Strings.equals(str, "1"))
		{
			return(longHL.one());
		}
		boolean negative = false;
		if (Strings.startsWith(str, "-"))
		{
			negative = true;
			str = Strings.substringFrom(str, 1);
		}
		// ex accumulates the value and ch holds radix^i for the digit i places from the right;
		// both wrap modulo 2^64 through add and mul.
		longHL ex = longHL.zero();
		longHL ch = longHL.one();
		longHL rx = longHL.fromInt(radix);
		
		int length = Strings.getLength(str);
		
		for (int i = 0; i < length; i++)
		{
			int digit;
			digit = Strings.charCodeAt(str, length - 1 - i);
			// Letters from 'A' (65) or 'a' (97) map to 10 upward. Digits are read from the
			// rightmost character, with ch holding radix^i.
			if (digit >= 97) digit -= 97 - 10;
			else if (digit >= 65) digit -= 65 - 10;
			else digit -= 48;
			// Zero digits add nothing. Example "1f" in radix 16: 'f' gives 15 with ch 1, then '1'
			// adds 16, for 31.
			if (digit > 0)
			{
				ex = ex.add(ch.mulInt(digit));
			}
			ch = ch.mul(rx);
		}
		
		if (negative) return(ex.negate());
		return(ex);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromString(String str)
	{
		// Null gives null; parsing uses radix 10.
		if (str == null) return(null);
		longHL res = longHL.fromRadixString(str, 10);
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public static longHL fromHexString(String str)
	{
		longHL res = longHL.fromRadixString(str, 16);
		return(res);
	}
	
	/*--------------------------------------------------------------------------*/
	public final String getRadixString(int radix)
	{
		if ((radix < 2) || (radix > 36))
		{
			throw(new IllegalArgumentException(
				"longHL : Invalid radix: " + radix));
		}
		// Zero is handled here because the loop below emits no digits for it.
		if (this.isZero()) return("0");
		
		boolean negative = false;
		longHL a = this;
		if (a.isNegative())
		{
			negative = true;
			a = a.negate();
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Digits come out least significant first, as '0'-'9' then uppercase 'A' onward; '-' is
		// appended last so reversing puts it in front: -31 in radix 16 builds "F1-" and returns
		// "-1F".
		while(! a.isZero())
		{
			int c = a.modInt(radix);
			a = a.divInt(radix);
			if (c < 10)
			{
				sb.append(Strings.charCodeToString(c + 48));
			}
			else
			{
				sb.append(Strings.charCodeToString(c + 65 - 10));
			}
			// Throws once more than 64 digits have been produced, the most that any radix from 2
			// upward needs for a 64-bit magnitude.
			if (sb.length() > 64)
			{
				throw(new RuntimeException(
					"longHL : Failed to convert longHL to string: "
						+ high + ";" + low));
			}
		}
		
		if (negative)
		{
			sb.append("-");
		}
		
		sb.reverse();
		
		String result = sb.toString();
		return(result);
	}
	
	/*--------------------------------------------------------------------------*/
	public final String getString()
	{
		return(this.getRadixString(10));
	}
	
	/*--------------------------------------------------------------------------*/
	public final String getHexString()
	{
		return(this.getRadixString(16));
	}
	
	@Override
	/*--------------------------------------------------------------------------*/
	public final String toString()
	{
		return(this.getString());
	}
	
	public final String toStringUnique()
		{
		// Joins the default text of low and then high with no separator, e.g. "5.00.0" for 5.
		return("" + low + high);
		}
	
	/*--------------------------------------------------------------------------*/
	public static void test()
	{
		// Builds one value by bytes, by words and from a long, each overwriting the last, then
		// prints 115 / 20, 115 mod 20, the minimum value and a product of two parsed decimals.
		longHL initial;
		
		initial = longHL.fromBytes(0x71,0x23,0x45,0x67,0x89,0xab,0xcd,0xef);
		initial = longHL.fromInts(0x71234567,0x89abcdef);
		initial = longHL.fromLong(0x7123456789abcdefL);
		
		longHL v4 = longHL.fromInt(115);
		longHL v5 = longHL.fromInt(20);
		System.out.println("v4 = " + v4);
		System.out.println("v5 = " + v5);
		longHL div = v4.div(v5);
		System.out.println("div = " + div);
		longHL mod = v4.mod(v5);
		System.out.println("mod = " + mod);
		
		longHL min_value = new longHL(
			2147483648L, 0);
		System.out.println("min_value = " + min_value);
		
		longHL v1 = longHL.fromString("1075000001");
		System.out.println("v1 = " + v1);
		
		longHL v2 = longHL.fromString("1075000003");
		System.out.println("v2 = " + v2);
		
		longHL m1 = v1.mul(v2);
		System.out.println("m1 = " + m1);
	}
	
	/*--------------------------------------------------------------------------*/
	public static void main(String[] args)
	{
		// Runs the self-test and exits with status 0.
		longHL.test();
		System.exit(0);
	}
	
	/*--------------------------------------------------------------------------*/
	
}
