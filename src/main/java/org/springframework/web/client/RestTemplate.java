/*
 * Records outgoing calls made through RestTemplate.execute while a trace context is bound to the
 * thread, using one of two modes chosen per call by
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode, each instance gets a
 * ValvadexRestTemplateInterceptor once, and that interceptor does the recording. Otherwise,
 * execute builds an HttpCallSpec itself and swaps in callback wrappers that add propagation
 * headers through $$transfer, start the call record and capture the response status. The wrappers
 * pass their results back through holder objects that the finally block reads to end the record.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring2_1.WeaveConf;
import valvadex.spring2_1.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {
    /**
     * Per-instance flag that keeps registerInterceptor from running on every execute, volatile so
     * other threads see it. Two threads may both see false and both register, but
     * registerInterceptor skips a template whose list already holds the interceptor.
     */
    private volatile boolean valvadex_interceptor_added = false;

    @Nullable
    public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback, @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {
        // Mutable holders are needed because the anonymous callbacks below can only capture
        // effectively final locals, yet they must hand the started call context, status and reason
        // back to the finally block.
        OBJECT<HttpcContext> hctxRef = new OBJECT<>();
        RestClientException thr = null;
        INT status = new INT();
        OBJECT<String> reason = new OBJECT<>();

        // Read once, so the try body and the finally block agree on the mode even if configuration
        // is reloaded during the call.
        boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
        try {
            // Interceptor mode: register the tracing interceptor once per RestTemplate instance
            if (interceptorMode) {
                if (!valvadex_interceptor_added) {
                    ValvadexRestTemplateInterceptor.registerInterceptor(this);
                    valvadex_interceptor_added = true;
                }
            } else {
                // Without a bound context the call goes ahead unwrapped, and hctxRef stays null
                // when it is passed to endHttpCall in the finally block.
                TraceContext ctx = TraceContextManager.getLocalContext();

                if (ctx != null) {
                    final HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "RestTemplate";
                    try {
                        // If the string cannot be parsed as a URL, url and host are recorded as
                        // empty strings and the port keeps its initial value.
                        URL urlObj = new URL(url);
                        spec.url = urlObj.getPath();
                        if (StringUtil.isEmpty(spec.url)) {
                            spec.url = "/";
                        }
                        spec.host = urlObj.getHost();
                        spec.port = urlObj.getPort();
                        if (spec.port <= 0) {
                            if ("https".equals(urlObj.getProtocol())) {
                                spec.port = 443;
                            } else {
                                spec.port = 80;
                            }
                        }
                    } catch (Exception e) {
                        spec.url = "";
                        spec.host = "";
                    }
                    // URI template variables are recorded as one comma-joined string, so {42, "a"}
                    // becomes 42,a and a null element appears as null. The recorded path is taken
                    // from the raw template string.
                    if (uriVariables != null && uriVariables.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for(int i =0; i < uriVariables.length; i ++) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(uriVariables[i]);
                        }
                        spec.parameter = sb.toString();
                    }

                    // The original callback is kept in a final local so the wrapper can delegate
                    // to it after injecting headers and starting the record. A null original is
                    // skipped.
                    final RequestCallback requestCallbackOrg = requestCallback;
                    requestCallback = new RequestCallback() {
                        public void doWithRequest(ClientHttpRequest request) throws IOException {
                            // $$transfer returns the caller step id, or 0 when propagation is off
                            // or fails.
                            spec.stepId = $$transfer(request.getHeaders(), ctx);
                            hctxRef.value = TxHttpC.startHttpCall(spec);
                            if (requestCallbackOrg != null)
                                requestCallbackOrg.doWithRequest(request);
                        }
                    };
                    final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
                    // The extractor wrapper records the status before delegating: a 200 gets no
                    // reason, and any other status records getStatusText(). Errors while reading
                    // the status are swallowed so extraction still runs.
                    responseExtractor = new ResponseExtractor<T>() {
                        @Override
                        public T extractData(ClientHttpResponse response) throws IOException {
                            try {
                                status.value = response.getStatusCode().value();
                                reason.value = status.value == 200 ? null : response.getStatusText();
                            } catch (Throwable th) {
                            }
                            // With no original extractor the wrapper returns null, which execute's
                            // @Nullable result allows.
                            return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
                        }
                    };
                }
            }
            // Only RestClientException is caught, so any other exception reaches the finally block
            // with thr still null.
            return OriginMethod.callRestClientException();
        } catch (RestClientException t) {
            thr = t;
            throw t;
        } finally {
            // Only the non-interceptor path started a record here, because in interceptor mode the
            // interceptor ends its own record. Errors from endHttpCall are swallowed so they
            // cannot replace the call's own result or exception.
            if (!interceptorMode) {
                try {
                    TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Adds cross-service trace headers to the outgoing request and returns the step id that links
     * the call record to the downstream side. It returns 0 when mtrace_enabled is off or anything
     * throws, and headers added before a failure stay on the request. When mtrace is on, the POID
     * header is added first, and the spec, caller and traceparent headers each depend on their own
     * flag. The caller header also needs a nonzero ctx.mtid, and traceparent is skipped when the
     * context returns null.
     */
    static long $$transfer(HttpHeaders headers, TraceContext ctx) {
        try {
            if (!ConfMTrace.mtrace_enabled) {
                return 0L;
            }

            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }
            // The step id is taken before the caller and traceparent values because both are
            // derived from it.
            long stepId = TraceContext.getNextCallerStepId();
            //MTID_MTRACE_ENABLED
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                String caller = ctx.transferMTID_CALLERTX(stepId);
                headers.add(ConfMTrace._trace_mtrace_caller_key, caller);
            }
            //MTRACE_TRACEPARENT_ENABLED
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
                if (traceparent != null)
                    headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
            }

            return stepId;
        } catch (Throwable t) {
            return 0L;
        }
    }
}
