/*
 * Holds the plugin's feature switches as static fields that the woven classes read directly. The
 * static initializer loads them from Configure once, then registers config() as a ConfObserver
 * callback under weaving_plugin_title, so the fields are reloaded whenever that callback runs.
 */
package valvadex.spring2_1;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@spring-boot-2.1";

    public final static String wtp_tx_exchange = "wtp-tx-exchange";

    public static boolean springboot_undertow_enabled = true;
    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    /**
     * Derived rather than configured: config() sets it true whenever the reactor handler switch or
     * the Undertow switch is on, and false only when both are off.
     */
    public static boolean springboot_header_exchange_enabled = true;
    public static boolean springboot_async_annotation_enabled = true;

    // RestTemplate Interceptor
    public static boolean trace_resttemplate_interceptor_enabled = false;
    /**
     * Used only by ValvadexRestTemplateInterceptor. It appends the raw query to the recorded URL.
     */
    public static boolean trace_resttemplate_query_string_enabled = false;
    
    public static boolean trace_mono_just_block_enabled = true;
    public static boolean trace_reactor_hooks_operator_enabled = false;
    public static boolean trace_reactor_schedulers_enabled = true;
    public static boolean trace_r2dbc_mysql_system_query_enabled = false;

    static {
        // The declared field values apply only until this first config() call overwrites them.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    /**
     * Each field is reloaded from Configure with a default equal to its declared value, so an
     * unset key keeps the built-in behaviour. springboot_header_exchange_enabled is computed after
     * both of its inputs are loaded, so that order must stay.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();

        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);

        trace_resttemplate_interceptor_enabled = conf.getBoolean("trace_resttemplate_interceptor_enabled", false);
        trace_resttemplate_query_string_enabled = conf.getBoolean("trace_resttemplate_query_string_enabled", false);

        trace_mono_just_block_enabled = conf.getBoolean("trace_mono_just_block_enabled", true);

        trace_reactor_hooks_operator_enabled = conf.getBoolean("trace_reactor_hooks_operator_enabled", false);
        trace_reactor_schedulers_enabled = conf.getBoolean("trace_reactor_schedulers_enabled", true);

        trace_r2dbc_mysql_system_query_enabled = conf.getBoolean("trace_r2dbc_mysql_system_query_enabled", false);
    }


}
