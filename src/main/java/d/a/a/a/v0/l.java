/*
 * Adds a Host header to a request that lacks one. The value is the context's target host, or else
 * is built from the InetAddress and port that a connection of type o reports. When neither is
 * found, the request goes on without the header if ver.i(v.r) holds and fails with b0 otherwise.
 * CONNECT requests that pass the same version test are skipped before any lookup.
 */
package d.a.a.a.v0;

import d.a.a.a.b0;
import d.a.a.a.c0;
import d.a.a.a.o;
import d.a.a.a.q;
import d.a.a.a.r;
import d.a.a.a.v;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Adds the <code>Host</code> header.
 * This interceptor is required for client HTTP/1.1 requests.
 */
public class l implements r {

  public l() {
    super();
  }

  @Override
  public void process(final q request, final e_2 context)
      throws d.a.a.a.m, IOException {
    d.a.a.a.w0.a_2.h(request, "HTTP request");

    final f_2 clientContext = f_2.a(context);

    final c0 ver = request.getRequestLine().getProtocolVersion();
    final String method = request.getRequestLine().getMethod();
    if (method.equalsIgnoreCase("CONNECT") && ver.i(v.r)) {
      return;
    }

    // A Host header already on the request is kept, so a caller can set its own value.
    if (!request.containsHeader("Host")) {
          d.a.a.a.n targethost = clientContext.f();
        if (targethost == null) {
            final d.a.a.a.j conn = clientContext.d();
            if (conn instanceof o) {
                // Derive a default HTTP host from the remote inet address
                // of the connection
                final o endpoint = (o) conn;
                final InetAddress address = endpoint.g0();
                final int port = endpoint.K();
                if (address != null) {
                    // getHostName may do a reverse DNS lookup when the address was made from a raw
                    // IP, so this line can block.
                    targethost = new d.a.a.a.n(address.getHostName(), port);
                }
            }
            if (targethost == null) {
                if (ver.i(v.r)) {
                    return;
                } else {
                    throw new b0(
                            "Target host missing");
                }
            }

        }
        request.addHeader("Host", targethost.e());
    }

  }

}
