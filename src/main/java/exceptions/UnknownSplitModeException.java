package exceptions;

/** A split mode that no branch knows. */
public final class UnknownSplitModeException extends RuntimeException {
}
