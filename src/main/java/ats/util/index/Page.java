/*
 * Immutable value pairing a page index with a page size; equality requires the exact same class
 * and both fields equal. The hash combines them as 31 × index + size, so index 2 with size 10
 * hashes to 72.
 */
package ats.util.index;

/**
 * Bean to store index of page ,and the size of page.
 */
public class Page {
  private static final int HASH_CODE = 31;
  private final int index;
  private final int size;

  public Page(final int pageIndex, final int pageSize) {
    this.index = pageIndex;
    this.size = pageSize;
  }

  @Override
  public String toString() {

    return "page{index=" + index + ", size=" + size + '}';
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (null == obj || getClass() != obj.getClass()) {
      return false;
    } else {

      Page page = (Page) obj;
      if (index != page.index) {
        return false;
      }
      return size == page.size;
    }

  }

  @Override
  public int hashCode() {
    int result = index;
    result = HASH_CODE * result + size;
    return result;
  }

  public int getIndex() {
    return index;
  }

  public int getSize() {
    return size;
  }
}
