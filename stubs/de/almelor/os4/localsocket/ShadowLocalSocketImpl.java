/*
 * Maps Android local sockets onto JDK Unix-domain channels: bind listens, while connect and accept
 * open the data channel behind both streams.
 */
package de.almelor.os4.localsocket;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Android's local sockets, which Robolectric lacks: a shadow of the package-private
 * LocalSocketImpl over the JDK's Unix-domain sockets. Each name is one socket file in one temp
 * folder made once per JVM; the namespace is ignored. As on Android, closing either stream closes
 * the socket, and a shutdown after close throws IOException.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
  private static final String FOLDER = "localsocket.folder";

  private SocketChannel channel;
  private ServerSocketChannel server;
  private Path bound;
  private InputStream input;
  private OutputStream output;

  private static Path path(LocalSocketAddress address) throws IOException {
    synchronized (System.class) {
      if (System.getProperty(FOLDER) == null) {
        Path folder = Files.createTempDirectory("localsockets");
        folder.toFile().deleteOnExit();
        System.setProperty(FOLDER, folder.toString());
      }
    }
    return Path.of(System.getProperty(FOLDER), address.getName());
  }

  /**
   * Empty, unlike Android, whose create opens the socket descriptor; here a channel opens only at
   * connect or accept.
   */
  @Implementation
  protected void create(int sockType) {
  }

  /**
   * Does nothing, unlike Android, which calls listen; here bind alone already listens.
   */
  @Implementation
  protected void listen(int backlog) {
  }

  @Implementation
  protected void connect(LocalSocketAddress address, int timeout) throws IOException {
    open(SocketChannel.open(UnixDomainSocketAddress.of(path(address))));
  }

  @Implementation
  protected void bind(LocalSocketAddress address) throws IOException {
    Path path = path(address);
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(path));
    bound = path;
  }

  @Implementation
  protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
    ShadowLocalSocketImpl accepted = Shadow.extract(socket);
    accepted.open(server.accept());
  }

  private void open(SocketChannel opened) {
    channel = opened;
    input = Channels.newInputStream(opened);
    output = Channels.newOutputStream(opened);
  }

  private SocketChannel connected() throws IOException {
    if (channel == null || !channel.isOpen()) {
      throw new IOException("socket not created");
    }
    return channel;
  }

  @Implementation
  protected InputStream getInputStream() throws IOException {
    connected();
    return input;
  }

  @Implementation
  protected OutputStream getOutputStream() throws IOException {
    connected();
    return output;
  }

  @Implementation
  protected void shutdownInput() throws IOException {
    connected().shutdownInput();
  }

  @Implementation
  protected void shutdownOutput() throws IOException {
    connected().shutdownOutput();
  }

  @Implementation
  protected void close() throws IOException {
    if (channel != null) {
      channel.close();
    }
    if (server != null) {
      server.close();
      Files.deleteIfExists(bound);
      server = null;
    }
  }
}
