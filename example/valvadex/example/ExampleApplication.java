/*
 * A Spring Boot application with two HTTP endpoints for the agent to trace. /call fetches a URL
 * the caller gives, through one shared RestTemplate, and answers its status and body as text, so
 * an outbound call happens inside request handling. /echo answers the request body unchanged, so a
 * request has both a request body and a response body. The tests start this same class and use
 * restTemplate directly to make calls outside any request.
 */
package valvadex.example;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;

/** The example WebFlux application that the agent weaves. */
@SpringBootApplication
@RestController
public class ExampleApplication {
    /** Shared by all requests. */
    public final RestTemplate restTemplate = new RestTemplate();

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** Fetches url, its {placeholders} taking the var values, and answers the status and body. */
    @GetMapping("/call")
    public String call(@RequestParam String url, @RequestParam(required = false) List<String> var) {
        // Without var parameters var is null, so an empty array is passed and a URL with no
        // placeholders still expands. The values fill the placeholders in order, so /v/{a}/{b}
        // with var=a&var=7 fetches /v/a/7.
        Object[] vars = (var == null ? Collections.emptyList() : var).toArray();
        // The template's default error handling runs before the extractor, so a 5xx answer throws
        // and the endpoint fails. A 200 with no body answers "200 ".
        return restTemplate.execute(url, HttpMethod.GET, null,
                response -> response.getRawStatusCode() + " " + StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8),
                vars);
    }

    /**
     * The body comes back as it was read, which lets the tests compare the captured request and
     * response bodies.
     */
    @PostMapping("/echo")
    public Mono<String> echo(@RequestBody String body) {
        return Mono.just(body);
    }
}
