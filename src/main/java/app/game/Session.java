package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Score entry. The local path keeps the score in the top five (record store "TopScores"). The
 * online path is this screen: the name grows by the letter picked on the canvas (state 10), and
 * SEND hands name and score to the score server through the midlet's score submitter, whose answer
 * shows on the midlet's score form.
 */
final class Session extends Form implements CommandListener {

    private final GameMidlet midlet;
    final Command add = new Command("ADD", Command.OK, 1);
    final Command pick = new Command("PICK", Command.SCREEN, 2);
    final Command send = new Command("SEND", Command.SCREEN, 3);
    final Command back = new Command("BACK", Command.BACK, 4);
    final Command menu = new Command("MENU", Command.OK, 1);
    private final StringBuffer name = new StringBuffer();
    private final StringItem nameItem = new StringItem("NAME: ", "");
    private int score;

    Session(final GameMidlet midlet) {
        super("SUBMIT SCORE");
        this.midlet = midlet;
    }

    /** Keeps the score; a score to submit also fills this screen. */
    void setScore(final boolean submit, final int score) {
        this.score = score;
        // Only a score for the server fills this form and listens for its commands. Otherwise the
        // score is just kept for save().
        if (submit) {
            append(new StringItem("SCORE: ", String.valueOf(score)));
            append(nameItem);
            append(new StringItem(null, "ADD puts the picked letter at the end of the name, PICK picks another."));
            addCommand(add);
            addCommand(pick);
            addCommand(send);
            addCommand(back);
            setCommandListener(this);
        }
    }

    /** Puts the score into the top five, best first, and writes them as one record of five ints. */
    void save() {
        final int[] top = midlet.topScores;
        // Inserts at the first score it beats and shifts the rest down, dropping the fifth: 60
        // into {90, 70, 50, 30, 10} gives {90, 70, 60, 50, 30}. A tie goes below the equal score,
        // and a score beating none leaves the list as it is.
        for (int i = 0; i < top.length; i++) {
            if (score > top[i]) {
                System.arraycopy(top, i, top, i + 1, top.length - i - 1);
                top[i] = score;
                break;
            }
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < top.length; i++) {
                out.writeInt(top[i]);
            }
            final byte[] record = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("TopScores", true);
            // A new store's first record gets id 1, the id startApp reads and later saves
            // overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("top scores not stored: " + e);
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        final GameCanvas canvas = (GameCanvas) midlet.homeScreen;
        if (command == add) {
            // Appends whatever letter the picker last left in pickedLetter, so ADD twice repeats
            // it.
            name.append(midlet.pickedLetter);
            nameItem.setText(name.toString());
        } else if (command == pick) {
            midlet.display.setCurrent(canvas);
        } else if (command == send && name.length() > 0) {
            // Saved locally first, so the score stays in the top five whether or not the server
            // answers.
            save();
            final Form form = new Form("SUBMIT SCORE");
            final StringItem answer = new StringItem(null, "SENDING " + name + " " + score + "...");
            form.append(answer);
            form.addCommand(menu);
            form.setCommandListener(this);
            midlet.scoreForm = form;
            midlet.scoreSubmitter = new Sender("/submit?name=" + name + "&score=" + score, answer);
            // Runs on its own thread, not on a Timer, as fetch blocks until the server answers or
            // fails.
            new Thread(midlet.scoreSubmitter).start();
            midlet.display.setCurrent(form);
        } else if (command == back) {
            // BACK still keeps the score in the local top five.
            save();
            canvas.showMenu();
        } else if (command == menu) {
            canvas.showMenu();
        }
    }

    /** Sends one score in the background and shows the server's answer, unless cancelled first. */
    private final class Sender extends TimerTask {

        private final String request;
        private final StringItem answer;
        private volatile boolean cancelled;

        Sender(final String request, final StringItem answer) {
            this.request = request;
            this.answer = answer;
        }

        public void run() {
            String text;
            try {
                text = "SENT. " + WaitTask.fetch(midlet, request)[0];
            } catch (Exception e) {
                text = "THE SCORE SERVER CANNOT BE REACHED. THE SCORE IS KEPT ON THIS PHONE ONLY.";
            }
            // After cancel, a late answer is dropped instead of being written into the form.
            if (!cancelled) {
                answer.setText(text);
            }
        }

        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }
    }
}
