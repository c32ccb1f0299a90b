/*
 * Runs as a thread listening on a local socket named DisplayStatus.localsocket and serves one
 * client at a time. Each client sends a short text. "DisplayOn" and "DisplayOff" are forwarded to
 * Natives.notifyDisplayOnChange, anything else is ignored, and the connection is then closed.
 */
package de.almelor.os4;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class DisplayListenerSocket extends Thread {
  @Override
  public void run() {
    try {
      LocalServerSocket serverSocket = new LocalServerSocket("DisplayStatus.localsocket");
      while(true) {
        LocalSocket receiver = serverSocket.accept();
        if(receiver != null) try {
          InputStream stream = receiver.getInputStream();
          InputStreamReader reader = new InputStreamReader(stream);

          // Eleven chars cover "DisplayOff" (ten). Only a single read is made, so a message split
          // across reads, or one with extra characters, does not match.
          char[] buffer = new char[11];
          int count = reader.read(buffer);
          if(count != -1) {
            String message = new String(buffer,0,count);
            if (message.equals("DisplayOn")) {
              Log.i("Event", "display on!!!");
              try {
                // Exceptions from the native side are swallowed so that one event cannot end the
                // listener.
                Natives.notifyDisplayOnChange(true);
              }
              catch(Exception e) {
              }
            } else if (message.equals("DisplayOff")) {
              Log.i("Event", "display off!!!");
              try {
                Natives.notifyDisplayOnChange(false);
              }
              catch(Exception e) {
              }
            }

            receiver.shutdownInput();
            receiver.shutdownOutput();

            reader.close();

            stream.close();
          }
          // Also reached when the client sent nothing and read returned -1.
          receiver.close();
        } catch (IOException e) {
          // A client that fails while its message is read is dropped; accepting goes on.
          Log.e(getClass().getName(), e.getMessage());
          receiver.close();
        }
      }
    } catch (IOException e) {
      // A failure to bind or accept leaves the loop for good.
      Log.e(getClass().getName(), e.getMessage());
    }
  }
}
