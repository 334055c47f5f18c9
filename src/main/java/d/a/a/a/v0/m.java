package d.a.a.a.v0;

import d.a.a.a.q;
import d.a.a.a.r;

import java.io.IOException;

/**
 * Adds the <code>User-Agent</code> header.
 * This interceptor can be used for client requests. The following parameters
 * can be used to customize the behavior of this class:
 * <ul>
 *  <li>http.useragent</li>
 * </ul>
 */
public class m implements r {

  // fallback user agent when the request parameters have none
  private final String n;

  public m() {
    this(null);
  }

  public m(final String userAgent) {
    super();
    this.n = userAgent;
  }

  @Override
  public void process(final q request, final e_2 context)
      throws d.a.a.a.m, IOException {
    d.a.a.a.w0.a_2.h(request, "HTTP request");

    // An existing User-Agent header is kept as is.
    if (!request.containsHeader("User-Agent")) {
      String useragent = null;
      final d.a.a.a.t0.e_2 params = request.getParams();
      if (params != null) {
        // The parameter overrides the constructor value n. A non-String value fails this cast.
        useragent = (String) params.i("http.useragent");
      }
      if (useragent == null) {
        useragent = this.n;
      }
      // When both the parameter and n are null, no header is added.
      if (useragent != null) {
          request.addHeader("User-Agent", useragent);
      }
    }
  }

}
