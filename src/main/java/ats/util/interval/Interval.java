/*
 * Holds a pair of long bounds with no check that begin ≤ end and no setters; the no-argument
 * constructor gives 0 to 0, which isDegenrate reports as degenerate, and the one-argument form
 * starts at 0.
 */
package ats.util.interval;

import java.io.Serializable;

public class Interval implements Comparable<Interval>, Serializable {

  private static final int HASH_CODE3 = 3;
  private static final int HASH_CODE23 = 23;
  private static final int HASH_CODE32 = 32;
  private static final long serialVersionUID = 1L;
  private long begin;
  private long end;

  public Interval() {

  }

  public Interval(final long begin, final long end) {
    this.begin = begin;
    this.end = end;
  }

  public Interval(final long end) {
    begin = 0;
    this.end = end;
  }

  public long getBegin() {

    return begin;
  }

  public long getEnd() {

    return end;
  }

  public boolean isDegenrate() {
    return begin == end;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {

      return true;
    }
    if (null == obj) {

      return false;
    }
    if (getClass() != obj.getClass()) {

      return false;
    }
    final Interval other = (Interval) obj;
    if (begin != other.begin) {

      return false;
    }
    return end == other.end;

  }

  @Override
  public int hashCode() {
    int hash = HASH_CODE3;
    // Each long is folded to an int by XORing its high 32 bits into its low 32 bits before mixing
    // with the multiplier 23.
    hash = HASH_CODE23 * hash + (int) (begin ^ (begin >>> HASH_CODE32));
    hash = HASH_CODE23 * hash + (int) (end ^ (end >>> HASH_CODE32));
    return hash;
  }

  /**
   * Sorts by end first and only then by begin, so 5–10 comes before 0–20, and 0–10 before 1–10;
   * this ordering agrees with equals.
   */
  @Override
  public int compareTo(final Interval other) {
    final int result = Long.compare(end, other.end);
    return ((0 == result) ? Long.compare(begin, other.begin) : result);
  }

  @Override
  public String toString() {

    return "Range{" + "begin=" + begin + ", end=" + end + '}';
  }
}
