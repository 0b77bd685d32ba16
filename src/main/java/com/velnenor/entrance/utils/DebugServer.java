/*
 * Runs a line-based command console on a background thread, listening on a fixed port of the
 * loopback address and serving one client at a time. Each line read is handed to the nested
 * interpreter. The interpreter matches the line against a few commands and calls back into the
 * outer callback to stop the server, purge the image handler, or refresh the list views of the
 * app's widgets. The atomic running flag is shared between that thread and stop(). It is checked
 * before each accept and after each command.
 */
package com.velnenor.entrance.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.widget.WhatsNewAppWidgetProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
* A simple and terminal based Server to send socket commands/instructions to and execute them.
*/
public class DebugServer {

    /**
     * The port number we use for the server.
     */
    private static final int PORT = 13338;

    private static final String TAG = DebugServer.class.getSimpleName();

    private static final String SERVER_NAME = "What's New Debug Assistant";

    /**
     * Running state of the ServerSocket.
     */
    private AtomicBoolean mRunning = new AtomicBoolean();

    private final Interpreter mInterpreter = new Interpreter();

    private final Interpreter.Callback mCallback = new Interpreter.Callback() {
        @Override
        public void shutDown(PrintWriter out) {

            out.println("Shutting down...");
            // Clearing the flag ends the read loop right after this command, which then closes the
            // client and afterwards the server socket.
            stop();
        }

        @Override
        public void clearPicnic(PrintWriter out) {

            out.println("Clearing images in picnic...");

            // The handler is obtained with DebugServer.class as its owner key and released with
            // the same key once the purge is done, so each obtain here is matched by one release.
            EntranceImageHandler imageHandler =
                    EntranceApplication.obtainImageHandler(DebugServer.class,
                        EntranceApplication.getAppContext());
            imageHandler.purge();
            EntranceApplication.releaseImageHandler(DebugServer.class);
        }

        @Override
        public void refreshWidgets(PrintWriter out) {

            out.println("Refreshing widgets...");
            Context appCntx = EntranceApplication.getAppContext();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(appCntx);
            // Collects the ids of every placed instance of this widget provider.
            int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(appCntx,
                    WhatsNewAppWidgetProvider.class));

            // Marks the collection view with this id as changed, so each widget reloads its list
            // data.
            widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.list_view);
        }
    };

    public void start() {
        new Thread() {

            /**
             * Accepts one client connection at a time, reads commands line by line and passes
             * them to the interpreter until the client disconnects or the server is stopped.
             */
            @SuppressWarnings("resource")
            @Override
            public void run() {
                Socket client = null;
                ServerSocket serverSocket;
                try {
                    // A backlog of 0 lets the platform pick its default queue length. If binding
                    // fails, the thread logs the error and ends without setting the running flag.
                    serverSocket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't start " + DebugServer.class.getSimpleName(), e);
                    return;
                }

                // The flag is set only after the socket is bound, so a stop() call made before
                // this point is overwritten.
                mRunning.set(true);
                while (mRunning.get()) {
                    try {
                        client = serverSocket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                client.getInputStream()));
                        PrintWriter out = new PrintWriter(client.getOutputStream());

                        Log.d(TAG, "Accepted connection: " + client.getInetAddress());

                        // The banner and first prompt are flushed by hand because this writer does
                        // not flush automatically.
                        out.println("=== " + SERVER_NAME + " ===");
                        out.print("> ");
                        out.flush();

                        while (mRunning.get()) {
                            String inputLine = in.readLine();
                            // A null line means the client closed its side; the outer loop then
                            // closes this client and waits for the next one.
                            if (null == inputLine) {
                                break;
                            } else {
                                mInterpreter.interpret(inputLine, out, mCallback);
                                out.flush();
                                // No prompt is printed after shutdown, since the flag is already
                                // cleared and the connection is about to close.
                                if (mRunning.get()) {
                                    out.print("> ");
                                    out.flush();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs for every connection, including after a read or write IOException,
                        // so each accepted socket is closed before the next accept.
                        if (client != null) {
                            try {
                                client.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void stop() {
        mRunning.set(false);
    }

    private static class Interpreter {
        public static final String SHUTDOWN = "shutdown";
        public static final String CLEAR_PICNIC = "cp";
        public static final String REFRESH_WIDGETS = "rw";
        public static final String FORCE_WIDGET_TO_NO_CONTENT = "widget1";

        private static final String HELP =
                "=== " + SERVER_NAME + " help ===\n Commands:\n" +
                " shutdown           Terminate connection and stop debug service\n" +
                " cp                 Purge all images from picnic\n" +
                " rw                 Refresh all widgets\n" +
                " -----------------------------------------------------------------\n" +
                " Tests: \n" +
                " widget1            Force widget into 'no content available' state\n";

        public interface Callback {
            void shutDown(PrintWriter out);

            void clearPicnic(PrintWriter out);

            void refreshWidgets(PrintWriter out);
        }

        /**
         * Matching ignores case, so SHUTDOWN or Cp also work; any other line, including an empty
         * one, prints the help text.
         */
        public void interpret(String command, PrintWriter out, Callback callback) {
            if (SHUTDOWN.equalsIgnoreCase(command)) {
                callback.shutDown(out);
            } else if (CLEAR_PICNIC.equalsIgnoreCase(command)) {
                callback.clearPicnic(out);
            } else if (REFRESH_WIDGETS.equalsIgnoreCase(command)) {
                callback.refreshWidgets(out);
            } else if (FORCE_WIDGET_TO_NO_CONTENT.equalsIgnoreCase(command)) {
                // widget1 has no callback of its own: it purges the images and then refreshes the
                // widgets, in that order.
                callback.clearPicnic(out);
                callback.refreshWidgets(out);
            } else {
                printHelp(out);
            }
        }

        private void printHelp(PrintWriter out) {
            out.println(HELP);
        }
    }
}
