package unnamed;

import com.dalmemex.service.news.NewsFeedService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Hands each news message of the device's queue to the service, then acknowledges it. A consumer
 * cancelled by the broker has its channel closed (msgCloseChannel); a connection lost without the
 * app closing it reports msgDisconnected.
 */
public class MessageConsumer extends DefaultConsumer {
    private final NewsFeedService service;

    public MessageConsumer(NewsFeedService service, Channel channel) {
        super(channel);
        this.service = service;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
            throws IOException {
        NewsFeedService.deliverExchangeMessage(service, envelope.getExchange(), consumerTag,
                new String(body, StandardCharsets.UTF_8));
        getChannel().basicAck(envelope.getDeliveryTag(), false);
    }

    @Override
    public void handleCancel(String consumerTag) {
        NewsFeedService.getHandler(service).sendEmptyMessage(service.msgCloseChannel);
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        if (!sig.isInitiatedByApplication()) {
            NewsFeedService.getHandler(service).sendEmptyMessage(service.msgDisconnected);
        }
    }
}
