package app.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game under MicroEmulator's Headless launcher, once a test JVM, and drives it as the host does. */
final class Phone {
  /**
   * May throw, so reflective reads can sit inside waitFor.
   */
  interface Condition {
    boolean holds() throws Exception;
  }

  static SkateMidlet midlet;

  /**
   * Synchronized and run once a JVM: every later call and every test class gets the same midlet,
   * with its scores and screens.
   */
  static synchronized SkateMidlet start() {
    if (midlet == null) {
      // The system class loader makes the cast below and statics like GameCanvas.screenIndex the
      // ones the game uses; memory RMS keeps record stores in this JVM only.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.game.SkateMidlet"});
      midlet = (SkateMidlet) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /** Waits for the main menu, once the splash is over, and returns its entries. */
  static String menu() throws Exception {
    GameCanvas canvas = canvas();
    // introState -1 marks the splash over; the SK8 title tells the menu from other lists.
    waitFor(() -> get(canvas, "introState").equals(-1) && current() instanceof List && "SK8".equals(current().getTitle()));
    return entries();
  }

  /** Opens New Game's level list and returns its entries. */
  static String levelList() throws Exception {
    select("New Game");
    waitFor(() -> "Choose Level".equals(current().getTitle()));
    return entries();
  }

  static String entries() {
    List list = (List) current();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      // Joined with ", " to match the expected strings in the tests.
      s.append(i == 0 ? "" : ", ").append(list.getString(i));
    }
    return s.toString();
  }

  /** Waits for the canvas to show the banner's end, with the clock running. */
  static GameCanvas playing() throws Exception {
    GameCanvas c = canvas();
    // gameOver false keeps a finished level's screen from passing.
    waitFor(() -> current() == c && GameCanvas.screenIndex == 40 && !(Boolean) get(c, "gameOver"));
    return c;
  }

  /** Each level's required score, as the level data gives it. */
  static int[] required() throws Exception {
    // Goes through start() so it works before any other call has run.
    LevelData data = (LevelData) get(start(), "levelData");
    int[] req = new int[11];
    for (int i = 0; i < req.length; i++) {
      req[i] = data.getRequiredScore(i);
    }
    return req;
  }

  static Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  static GameCanvas canvas() throws Exception {
    return (GameCanvas) get(midlet, "gameCanvas");
  }

  /**
   * getDeclaredField does not search superclasses, so the field must be declared on the owner's
   * own class.
   */
  static Object get(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** The tone last handed to the phone's Sound, in hex. */
  static String sound() throws Exception {
    Field f = SkateMidlet.class.getDeclaredField("sound");
    f.setAccessible(true);
    // A static field, hence the null owner; it is null until the first tone.
    Object sound = f.get(null);
    if (sound == null) {
      return "none";
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : (byte[]) get(sound, "data")) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** The midlet's own command, which the screen on show must carry for the host to offer it. */
  static Command carried(String name) throws Exception {
    Command command = (Command) get(midlet, name);
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    // Fails at once with the screen's title rather than letting a later wait time out.
    if (!((Vector<?>) commands.invoke(current())).contains(command)) {
      throw new AssertionError(current().getTitle() + " does not carry " + name);
    }
    return command;
  }

  /** Sends the command on the event thread, as the host does when its soft key is pressed. */
  static void command(String name) throws Exception {
    Command command = carried(name);
    Displayable shown = current();
    // The screen is taken now, so the command goes to the one that carried it even if the display
    // changes before the event thread runs it.
    Display.getDisplay(midlet).callSerially(() -> access().commandAction(command, shown));
  }

  /** Picks an entry of the list on show, on the event thread. */
  static void select(String entry) throws Exception {
    List list = (List) current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        int index = i;
        Display.getDisplay(midlet).callSerially(() -> {
          list.setSelectedIndex(index, true);
          access().commandAction(List.SELECT_COMMAND, list);
        });
        return;
      }
    }
    throw new AssertionError(entry + " is not in " + list.getTitle());
  }

  static void key(int code) {
    // A full press and release, sent straight from the calling thread.
    access().keyPressed(code);
    access().keyReleased(code);
  }

  static void waitFor(Condition c) throws Exception {
    // Polls every 10 ms for up to 20 seconds; the failure names the screen on show.
    long end = System.currentTimeMillis() + 20000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out on " + (current() == null ? null : current().getTitle()));
      }
      Thread.sleep(10);
    }
  }
}
