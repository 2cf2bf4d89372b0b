// Stand-in for the agent: a mutable int holder.
package valvadex.lang.ref;

public class INT {
    public int value;
}
