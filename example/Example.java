import com.meltatia.api.AcceptorsTopicRegistry;
import com.meltatia.api.CommonTopics;
import com.meltatia.api.Topic;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.io.File;

/**
 * Loads a service's settings as defaults, prints a few of them as the library reads them, then
 * configures the common topics and prints the partitions of notify.
 * Arguments: a properties file and a scope name.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ApplicationConfig cfg = ApplicationConfig.mock();
        cfg.loadDefaultPropsFromResource(new File(args[0]).toURI().toURL());
        ApplicationProperties props = new ApplicationProperties(cfg.factory());

        System.out.println("cloud.application.port = " + props.CLOUD_APP_PORT.get());
        System.out.println("app.dev.mode = " + props.APP_DEV_MODE.get() + " (prod mode: " + props.isProdMode() + ")");
        System.out.println("app.backoff-retry.first = " + props.APP_BACKOFF_RETRY_FIRST.get());
        System.out.println("cors.allowed-methods = " + props.CORS_ALLOWED_METHODS.get());
        System.out.println("kafka.sink-dead-letter.enabled = " + props.KAFKA_SINK_DEAD_LETTER_ENABLED.get(args[1]));

        CommonTopics topics = new CommonTopics();
        topics.forEach(topic -> topic.configure(cfg));
        Topic notify = new AcceptorsTopicRegistry(topics).forName("notify");
        System.out.println("notify.partitions = " + cfg.getInteger(notify.name() + "." + Topic.PARTITIONS));
    }
}
