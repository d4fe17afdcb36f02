package at.grid.cms.element;

/**
 * This interface is implemented by all classes that wants to be
 * notified about changes in an element.
 */
public interface ElementUpdateListener {
  /**
   * Will be called if the element was changed.
   * @param element the updated element
   */
  public void elementUpdated(CmsElement element);
}
