/*
 * Reads a transaction id from a request header, so that a request can join a transaction an outer
 * layer started; 0 stands for no id.
 */
package valvadex.spring2_1;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Reads the transaction id that an outer server layer handed on in a request header.
 */
public class WebServerUtil {
    /**
     * Returns the txid under the WeaveConf.wtp_tx_exchange header while header exchange is on, and
     * 0 when there is none or it cannot be read.
     */
    public static long getTxid(ServerHttpRequest request) {
        // The switch is read on every call, so a configuration reload takes effect from the next
        // request.
        if (!WeaveConf.springboot_header_exchange_enabled) {
            return 0;
        }
        try {
            String txid = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
            // Spaces around the value are trimmed, so " 42 " gives 42. Text such as not-a-txid, or
            // a number past the long range, throws and falls to 0, while -5 parses and is returned
            // as it is.
            return txid == null ? 0 : Long.parseLong(txid.trim());
        } catch (Throwable t) {
            return 0;
        }
    }
}
