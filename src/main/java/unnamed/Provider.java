package unnamed;

/** Supplies a value on demand. */
public interface Provider<T> {
	T get();
}
