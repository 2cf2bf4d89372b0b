// Stand-in for the agent: each call*() stands for "run the original method with the current
// parameter values"; the weaver (valvadex.agent.Weaver) replaces the call, so these bodies never run.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static <T> T call() {
        throw new IllegalStateException("not woven");
    }

    public static <T> T callRestClientException() {
        throw new IllegalStateException("not woven");
    }
}
