package d.a.a.a.v0;

import d.a.a.a.c0;
import d.a.a.a.q;
import d.a.a.a.r;
import d.a.a.a.v;

import java.io.IOException;

/**
 * Enables the 'expect-continue' handshake by setting the
 * <code>Expect: 100-continue</code> header. Usage of
 * the 'expect-continue' handshake has the benefit of causing the HTTP client
 * to pause before transmitting a request body enabling the HTTP client to
 * determine if the request will be rejected by the target server based on
 * the HTTP headers.
 */
public class k implements r {

  // default for the expect-continue parameter
  private final boolean n;

  /**
   * Deprecated form. Expect-continue stays off unless the request parameters turn it on.
   */
  @Deprecated
  public k() {
    this(false);
  }

  public k(final boolean expectContinue) {
    super();
    this.n = expectContinue;
  }

  @Override
  public void process(final q request, final e_2 context)
      throws d.a.a.a.m, IOException {
    d.a.a.a.w0.a_2.h(request, "HTTP request");
    // An Expect header that is already present is left alone. This interceptor never replaces or
    // duplicates it.
    if (!request.containsHeader("Expect")) {
      if (request instanceof d.a.a.a.l) {
        final c0 ver = request.getRequestLine().getProtocolVersion();
        final d.a.a.a.k entity = ((d.a.a.a.l) request).getEntity();
        // Do not send the expect header if request body is known to be empty
        if (entity != null && entity.getContentLength() != 0 && !ver.i(v.r)) {
          // The request parameter takes precedence over the constructor default n.
          if (request.getParams().f("http.protocol.expect-continue", n)) {
            request.addHeader("Expect", "100-continue");
          }
        }
      }
    }
  }

}
