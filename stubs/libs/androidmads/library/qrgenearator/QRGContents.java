package androidmads.library.qrgenearator;

/**
 * Stand-in for the QR generator library's constants (no registry here serves that library): only
 * what the app names.
 */
public class QRGContents {

    public static final class Type {
        /** Plain text, encoded as given. */
        public static final String TEXT = "TEXT_TYPE";
    }
}
