package com.torvibex.toolx.license.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A release version such as "3.2.1", compared number by number (a missing number counts as 0, so
 * "3.2" equals "3.2.0").
 */
public final class Version
{
  private final int[] numbers;

  private Version(int[] numbers)
  {
    this.numbers = numbers;
  }

  /**
   * Reads the numbers of a version; each part between dots counts with its leading digits only
   * ("2b" is 2, "rc" is 0).
   *
   * @param text the version text
   * @return the version
   */
  public static Version parse(String text)
  {
    List<Integer> list = new ArrayList<Integer>();
    for (String part : text.trim().split("\\."))
    {
      int value = 0;
      for (int i = 0; (i < part.length()) && Character.isDigit(part.charAt(i)); i++)
      {
        value = value * 10 + (part.charAt(i) - '0');
      }
      list.add(Integer.valueOf(value));
    }
    int[] numbers = new int[list.size()];
    for (int i = 0; i < numbers.length; i++)
    {
      numbers[i] = list.get(i).intValue();
    }
    return new Version(numbers);
  }

  /**
   * @param other the other version
   * @return true when this version is later than the other
   */
  public boolean after(Version other)
  {
    int count = Math.max(this.numbers.length, other.numbers.length);
    for (int i = 0; i < count; i++)
    {
      int mine = (i < this.numbers.length) ? this.numbers[i] : 0;
      int theirs = (i < other.numbers.length) ? other.numbers[i] : 0;
      if (mine != theirs)
      {
        return mine > theirs;
      }
    }
    return false;
  }
}
