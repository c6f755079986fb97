/*
 * Forwards account ids into one SQS queue. Each String the actor receives is logged and sent
 * unchanged as the body of one message to the queue URL fixed at construction, using the shared
 * client. Any other message type goes to unhandled. No field is reassigned after construction, so
 * several instances can run side by side behind one router.
 */
package aws;

import akka.actor.Actor;
import akka.actor.Props;
import akka.actor.UntypedActorFactory;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import dna.BaseActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PutDnaAccountIntoQueueActor extends BaseActor {

  public final static String ACTOR_NAME = "put-dnaAccount-into-queue-actor";

  private final String queueUrl;
  private AmazonSQS sqs;

  private static final Logger logger = LoggerFactory.getLogger(PutDnaAccountIntoQueueActor.class);


  public PutDnaAccountIntoQueueActor(final String queueUrl, final AmazonSQS sqs) {
    this.queueUrl = queueUrl;
    this.sqs = sqs;
  }


  /**
   * Props builds each routee through this factory, so every instance gets the same queue URL and
   * the same client.
   */
  public static Props props(final String queueUrl, final AmazonSQS sqs) {
    return new Props(new UntypedActorFactory() {

      public Actor create() throws Exception {
        return new PutDnaAccountIntoQueueActor(queueUrl, sqs);
      }
    });
  }

  @Override
  public void onReceive(Object o) throws Exception {
    if (o instanceof String) {
      String message = (String) o;
      logger.info("Send dnaAccountId into queue : dnaAccountId : " + message);
      SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, message);
      sqs.sendMessage(sendMessageRequest);
    } else {
      unhandled(o);
    }
  }
}
