package app.game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Fetches the global scorecard for the "PLEASE WAIT" screen (canvas state 12) and hands the canvas
 * a ready Popup with it, or with the reason it could not be had.
 */
final class WaitTask extends Thread {

    private final GameCanvas canvas;

    WaitTask(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        String[] lines;
        try {
            final String[] scores = fetch(canvas.midlet, "/top");
            lines = new String[scores.length + 1];
            lines[0] = "GLOBAL SCORECARD";
            for (int i = 0; i < scores.length; i++) {
                lines[i + 1] = (i + 1) + ". " + scores[i];
            }
        } catch (Exception e) {
            lines = new String[]{"GLOBAL SCORECARD", "", "THE SCORE SERVER", "CANNOT BE REACHED"};
        }
        // ready is set only after the Popup holds its lines, so a canvas that sees ready sees a
        // complete popup.
        canvas.popup = new Popup(lines);
        canvas.popup.ready = true;
    }

    /**
     * Sends one request to the score server named by the MIDlet property Score-URL and returns the
     * lines of its answer.
     */
    static String[] fetch(final MIDlet midlet, final String request) throws Exception {
        // The request path is appended as it is to the Score-URL value.
        final HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("Score-URL") + request);
        try {
            // Any status but 200 is thrown, so callers show their unreachable message.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.openInputStream();
            final Vector lines = new Vector();
            final StringBuffer line = new StringBuffer();
            int c;
            // Each byte becomes one char and '\n' ends a line. A '\r' before it stays in the line,
            // and text after the last '\n' is not returned.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
            final String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } finally {
            // Closed on every path, the thrown status included.
            connection.close();
        }
    }
}
