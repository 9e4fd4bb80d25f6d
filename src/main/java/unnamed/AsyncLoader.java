/*
 * Single-method contract: load takes an argument plus a LoaderContinuation and returns an Object.
 */
package unnamed;

public interface AsyncLoader {
    Object load(Object argument, LoaderContinuation continuation);
}
