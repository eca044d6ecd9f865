/*
 * Stand-in for the engine's security checker holder (outside code that cannot be had).
 */
package ro.sync.security;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * Holds the checker in force and makes every connection to a host ask it first: the default proxy
 * selector, which every URL connection consults before it connects, is wrapped once.
 */
public class SecurityChecker {
  private static volatile ISecurityChecker instance;

  public static void setInstance(ISecurityChecker checker) {
    instance = checker;
  }

  /**
   * Routes the host of every URL connection through {@link ISecurityChecker#verifyHost} before
   * the JDK picks its proxy. Done once per JVM.
   */
  public static synchronized void guardConnections() {
    ProxySelector current = ProxySelector.getDefault();
    if (current instanceof Guard) {
      return;
    }
    ProxySelector.setDefault(new Guard(current));
  }

  private static final class Guard extends ProxySelector {
    private final ProxySelector delegate;

    Guard(ProxySelector delegate) {
      this.delegate = delegate;
    }

    @Override
    public List<Proxy> select(URI uri) {
      ISecurityChecker checker = instance;
      if (checker != null) {
        try {
          checker.verifyHost(uri.getHost(), uri.toString(), false);
        } catch (UntrustedHostException e) {
          throw new SecurityException(e.getMessage(), e);
        }
      }
      return delegate != null ? delegate.select(uri) : List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
      if (delegate != null) {
        delegate.connectFailed(uri, sa, ioe);
      }
    }
  }
}
