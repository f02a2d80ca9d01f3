// Stand-in for gomobile's go.Seq (the loader of the Go native library): there is no native library here.
package go;

public abstract class Seq {
    private Seq() {
    }

    /** Nothing to load; calling it only forces class initialisation, as the original does. */
    public static void touch() {
    }
}
