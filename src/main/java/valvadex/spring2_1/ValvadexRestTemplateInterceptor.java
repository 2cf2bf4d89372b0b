/*
 * Records outgoing RestTemplate calls through Spring's interceptor chain instead of wrapping
 * execute's callbacks. registerInterceptor adds one instance to a template's interceptor list. For
 * calls made while a trace context is bound, intercept builds an HttpCallSpec from the request URI
 * and adds the same propagation headers as RestTemplate.$$transfer. It then starts the call
 * record, runs the rest of the chain and ends the record with the status or the exception.
 */
package valvadex.spring2_1;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Synchronized at class level, so concurrent first calls cannot both pass the duplicate check
     * and add two interceptors. The cast works because RestTemplate extends
     * InterceptingHttpAccessor, and any failure is logged while leaving the template unchanged.
     */
    public static synchronized void registerInterceptor(Object restTemplate) {
        try {
            InterceptingHttpAccessor accessor = (InterceptingHttpAccessor)restTemplate;
            List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
            for(int i=0; i < interceptors.size(); i++) {
                if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
                    return;
                }
            }
            interceptors.add(new ValvadexRestTemplateInterceptor());
        } catch (Throwable t) {
            Logger.println("RestTemplate", 10, "registerInterceptor", t);
        }
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                    ClientHttpRequestExecution execution) throws IOException {

        TraceContext ctx = TraceContextManager.getLocalContext();

        // With no bound context the request passes through untouched and nothing is recorded.
        if (ctx == null) {
            return execution.execute(request, body);
        }

        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "RestTemplate";
        URI uri = request.getURI();

        if (uri != null) {
            spec.host = uri.getHost();
            spec.port = uri.getPort();
            spec.url = uri.getPath();
            if (StringUtil.isEmpty(spec.url)) {
                spec.url = "/";
            }
            // The raw, still percent-encoded query is appended, so path /a with query x=1 records
            // /a?x=1.
            if(WeaveConf.trace_resttemplate_query_string_enabled) {
            	 String query = uri.getRawQuery();
                 if(query != null && query.length() > 0) {
                	 spec.url += "?" +query; 
                 } 
            }

            // URI.getPort() returns -1 when the URI names no port, so an https URI records 443 and
            // any other scheme records 80. A null URI leaves host, port and url unset.
            if(spec.port <= 0) {
                if("https".equals(uri.getScheme())) {
                    spec.port = 443;
                } else {
                    spec.port = 80;
                }
            }
        }

        // Failures while adding headers are swallowed, and the call is still recorded with
        // whatever stepId was set before the failure.
        try {
            //MTRACE_ENABLED
            if (ConfMTrace.mtrace_enabled) {
                request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                if (ConfMTrace.stat_mtrace_enabled) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                }

                // The step id is taken before the caller and traceparent headers because both are
                // derived from it. With mtrace off, stepId is never assigned here.
                spec.stepId = TraceContext.getNextCallerStepId();
                //MTID_MTRACE_ENABLED
                if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
                    String caller = ctx.transferMTID_CALLERTX(spec.stepId);
                    request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, caller);
                }
                //MTRACE_TRACEPARENT_ENABLED
                if (ConfMTrace.mtrace_traceparent_enabled) {
                    String traceparent = ctx.trasferMTID_TRACEPARENT(spec.stepId);
                    if (traceparent != null)
                        request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                }
            }
        } catch (Throwable t) {}


        // The record is started only once the spec is complete, and the finally block ends it on
        // every path.
        HttpcContext hctx = TxHttpC.startHttpCall(spec);

        ClientHttpResponse response = null;
        int status = 0;
        String reason = null;

        Throwable thr = null;
        try {
            response = execution.execute(request, body);
            // A 200 records no reason, and any other status records its text. Errors while reading
            // leave status 0 and reason null.
            try {
                status = response.getStatusCode().value();
                reason = status == 200 ? null : response.getStatusText();
            } catch (Throwable t) {

            }
        } catch (IOException io) {
            // Only IOException and RuntimeException are recorded as the failure. An Error reaches
            // the finally block with thr null.
            thr = io;
            throw io;
        } catch (RuntimeException e) {
            thr = e;
            throw e;
        } finally {
            try {
                TxHttpC.endHttpCall(hctx, status, reason, thr);
            } catch (Throwable t) {
            }
        }

        return response;
    }
}
