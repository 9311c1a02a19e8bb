package com.torvibex.app.edl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Levels are ordered by number only: 10 < 20 < 30. Levels made with the public constructor fit in
 * between, e.g. 25 is at least OPERATOR but less than ADMINISTRATOR.
 */
public final class UserLevel
{

  // ------------------------------------------------------------------------
  // CONSTANTS
  // ------------------------------------------------------------------------

  /**
   * The user level that is at the lowest level in the hierarchy
   */
  public static final UserLevel USER = new UserLevel(10);

  /**
   * The user level that is at the mid level in the hierarchy
   */
  public static final UserLevel OPERATOR = new UserLevel(20);

  /**
   * The user level that is at the highest level in the hierarchy
   */
  public static final UserLevel ADMINISTRATOR = new UserLevel(30);

  // ------------------------------------------------------------------------
  // ATTRIBUTES
  // ------------------------------------------------------------------------

  /**
   * The level of this user level
   */
  private int level;

  // ------------------------------------------------------------------------
  // METHODES
  // ------------------------------------------------------------------------

  public UserLevel(int level)
  {
    this.level = level;
  }

  /**
   * Gets the [internal] level
   */
  public final int getLevel()
  {
    return this.level;
  }

  /**
   * Checks whether this user level is equal to or higher than
   * the one specified as parameter.
   */
  public final boolean atLeast(UserLevel other)
  {
    // Compares numbers, not identity, so new UserLevel(20) counts as operator-level.
    return (this.level >= other.level);
  }

  /**
   * Checks whether this user level is lower than the one
   * specified as parameter.
   */
  public final boolean less(UserLevel other)
  {
    return !(this.atLeast(other));
  }

  /**
   * Gets the list of user level names
   */
  public static List<String> getUserLevelOptions()
  {
    ArrayList<String> list = new ArrayList<String>();
    Collections.addAll(list, USER.getName(), OPERATOR.getName(), ADMINISTRATOR.getName());
    return list;
  }

  /**
   * Gets the name of this user level
   */
  public final String getName()
  {
    // Only the three built-in numbers have names. Any other level gives "level:<n>", e.g.
    // "level:25", which find does not recognise.
    if (level == 10)
    {
      return "user";
    }
    else if (level == 20)
    {
      return "operator";
    }
    else if (level == 30)
    {
      return "administrator";
    }
    else
    {
      return "level:" + level;
    }
  }

  /**
   * Converts this UserLevel to a [user readable] String
   */
  @Override
  public final String toString()
  {
    return "[UserLevel:level='" + getName() + "']";
  }

  /**
   * Gets the user level that corresponds to a user level name
   */
  public static UserLevel find(String LEVEL, UserLevel defaultLevel)
  {
    // Matching ignores case. A null or unknown name gives defaultLevel, which may itself be null.
    // Known names return the shared constants, so == against them holds.
    if (USER.getName().equalsIgnoreCase(LEVEL))
    {
      return USER;
    }
    else if (OPERATOR.getName().equalsIgnoreCase(LEVEL))
    {
      return OPERATOR;
    }
    else if (ADMINISTRATOR.getName().equalsIgnoreCase(LEVEL))
    {
      return ADMINISTRATOR;
    }
    else
    {
      return defaultLevel;
    }
  }

}
