/*
 * Models data types as objects that each report an integer type code through toJbdbType, plus a
 * maximum length and an array depth that both default to zero. Types without parameters are shared
 * singletons, string and raw types carry a length, and ArrayType wraps an element type and adds a
 * depth.
 */
package com.garrarix.jbdb.datatypes;

/**
 * Classes for JBDBL data types.
 */
public abstract class JbdbType
{
  /**
   * Subclasses return fixed codes 1 to 8, except ArrayType, which returns its element's code, so
   * an array shares its element's code.
   */
  public abstract int toJbdbType();

  /**
   * Get the extra depth in an array.
   */
  public int getDepth()
  {
    return 0;
  }

  /**
   * Zero for every type except RawType, StringType and ArrayType.
   */
  public int getMaxLength()
  {
    return 0;
  }

  public static class RawType extends JbdbType
  {
    private final int _maxLength;

    public RawType (int maxLength)
    {
      _maxLength = maxLength;
    }

    @Override
    public int toJbdbType()
    {
      return 8;
    }

    @Override
    public int getMaxLength()
    {
      return _maxLength;
    }
  }

  public static class StringType extends JbdbType
  {
    private final int _maxLength;

    public StringType (int maxLength)
    {
      _maxLength = maxLength;
    }

    @Override
    public int toJbdbType()
    {
      return 7;
    }

    @Override
    public int getMaxLength()
    {
      return _maxLength;
    }
  }

  public static class IntervalType extends JbdbType
  {
    public final static JbdbType DAYS = new IntervalType(5);
    public final static JbdbType SECONDS = new IntervalType(6);

    /**
     * Only DAYS and SECONDS are created, holding 5 and 6.
     */
    public final int _nr;

    private IntervalType(int nr)
    {
      _nr = nr;
    }

    @Override
    public int toJbdbType()
    {
      return _nr;
    }
  }

  public static class RealType extends JbdbType
  {
    public final static JbdbType INSTANCE = new RealType();

    @Override
    public int toJbdbType()
    {
      return 2;
    }
  }

  public static class DateType extends JbdbType
  {
    public final static JbdbType INSTANCE = new DateType();

    @Override
    public int toJbdbType()
    {
      return 3;
    }
  }

  public static class TimestampType extends JbdbType
  {
    public final static JbdbType INSTANCE = new TimestampType();

    @Override
    public int toJbdbType()
    {
      return 4;
    }
  }

  public static class IntegerType extends JbdbType
  {
    public final static JbdbType INSTANCE = new IntegerType();

    @Override
    public int toJbdbType()
    {
      return 1;
    }
  }

  public static class ArrayType extends JbdbType
  {
    private final JbdbType _type;
    private final int _depth;

    /**
     * The type must be non-null, since code and length delegate to it; depth is stored as given,
     * so new ArrayType(new StringType(40), 2) reports code 7, depth 2, max length 40.
     */
    public ArrayType (JbdbType type, int depth)
    {
      _type = type;
      _depth = depth;
    }

    @Override
    public int toJbdbType()
    {
      return _type.toJbdbType();
    }

    @Override
    public int getDepth()
    {
      return _depth;
    }

    @Override
    public int getMaxLength()
    {
      return _type.getMaxLength();
    }
  }
}
