package d.a.a.a.v0;

/**
 * Context whose attribute access is synchronized on this instance.
 */
@Deprecated
public class n extends a_2 {
  public n(final e_2 context) {
    super(context);
  }

  /**
   * Reads and writes both lock this instance, so they never interleave.
   */
  @Override
  public synchronized Object c(final String id) {
    return super.c(id);
  }

  @Override
  public synchronized void i(final String id, final Object obj) {
    super.i(id, obj);
  }
}
