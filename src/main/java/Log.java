/**
 * Offers a single static logging hook whose body discards each message passed in.
 */
final class Log {

    /**
     * Returns at once without reading s, so a null argument is accepted.
     */
    static final void log(String s) {
    }
}
