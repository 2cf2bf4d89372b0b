// Stand-in for the agent: a mutable reference holder.
package valvadex.lang.ref;

public class OBJECT<T> {
    public T value;
}
