package uk.microcosm.dinkeydongle;

/**
 * Stand-in for the DinkeyPro class of the Dinkey Pro dongle library (uk.microcosm.dinkeydongle),
 * which talks to a USB protection dongle and is served by no package registry. It has only the
 * members the program calls, and it models a computer with no dongle plugged in: every protection
 * check fails with the "no dongle found" error.
 * <p>
 * As with the device, the fields form a request record that the caller encrypts with
 * {@link #cryptDris(int, int, int)} before the check and decrypts after it; the check reads and
 * writes the record in its encrypted form.
 */
public final class DinkeyPro
{
  /** The error code of a check that finds no dongle. */
  private static final int NO_DONGLE_FOUND = 401;

  /** The protection function asked for. */
  public int function;
  /** The flags of the request. */
  public int flags;
  /** The first random seed of the request. */
  public int seed1;
  /** The second random seed of the request. */
  public int seed2;
  /** The software developer serial number of the dongle (0 without dongle). */
  public int sdsn;
  /** The number of the dongle (0 without dongle). */
  public int dongle_number;

  private final String productCode;
  /** The key of the last encryption, used by the check to read the record. */
  private int[] key = null;

  /**
   * @param productCode the product code the protected program is registered with
   */
  public DinkeyPro(String productCode)
  {
    this.productCode = productCode;
  }

  /**
   * Encrypts or decrypts the record (the same call does both): each field is combined with a key
   * stream made from the three values.
   *
   * @param a the first key value
   * @param b the second key value
   * @param c the third key value
   */
  public void cryptDris(int a, int b, int c)
  {
    this.key = new int[] { a, b, c };
    crypt(this.key);
  }

  /* Combines the fields with the key stream of a key. */
  private void crypt(int[] cryptKey)
  {
    int state = (cryptKey[0] * 31 + cryptKey[1]) * 31 + cryptKey[2] + this.productCode.hashCode();
    int[] fields = { this.function, this.flags, this.seed1, this.seed2, this.sdsn, this.dongle_number };
    for (int i = 0; i < fields.length; i++)
    {
      state = state * 1103515245 + 12345;
      fields[i] ^= state;
    }
    this.function = fields[0];
    this.flags = fields[1];
    this.seed1 = fields[2];
    this.seed2 = fields[3];
    this.sdsn = fields[4];
    this.dongle_number = fields[5];
  }

  /**
   * Looks for the dongle of the product. There is none: the record is answered with no dongle
   * number and the "no dongle found" error code.
   *
   * @return the error code (non-zero: no dongle found)
   */
  public int checkProtection()
  {
    if (this.key != null)
    {
      crypt(this.key);
    }
    this.sdsn = 0;
    this.dongle_number = 0;
    if (this.key != null)
    {
      crypt(this.key);
    }
    return NO_DONGLE_FOUND;
  }
}
