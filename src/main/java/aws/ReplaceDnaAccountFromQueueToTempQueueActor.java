/*
 * Moves messages from a source SQS queue to a target queue in a polling loop driven by Akka
 * receive timeouts. A Start message resets the run counters, tells the master actor that a run
 * began, and arms a short timeout. Each cycle then fetches up to 10 messages, sends their bodies
 * to the target, deletes them from the source and, if a receiver is set, forwards each body to it.
 * Ten empty fetches in a row end the run: a Stop summary goes to the master and the timeout is
 * switched off. Start and Stop are the messages exchanged with that master.
 */
package aws;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActorFactory;

import audit.Audit;
import audit.messages.ErrorMessage;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;

import dna.BaseActor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class ReplaceDnaAccountFromQueueToTempQueueActor extends BaseActor {

  public final static String ACTOR_NAME = "replace-dnaAccount-from-queue-into-temp-queue-actor";

  private final String queueUrl;
  private final String tempQueueUrl;
  private final ActorRef dnaAccountReceiverActor;
  private final ActorRef masterActor;
  /**
   * Counts consecutive empty fetches. Any non-empty fetch resets it to 0, so the run ends only
   * after 10 empty cycles in a row.
   */
  private int howManyTimesWeReceiveEmptyMessageList;
  private AmazonSQS sqs;
  /**
   * Wall-clock time of the latest Start. The Stop summary reports the elapsed millis from here.
   */
  private long startTime;
  private long numberOfMessages = 0;
  private long failedMessages = 0;

  private final static int  HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC = 10;
  /**
   * With a 5 s wait per empty cycle, the 10 empty cycles in a row take about 50 s of idle polling
   * before the run stops.
   */
  private final static int  HOW_LONG_WAIT_BEFORE_NEXT_TRY_AFTER_EMPTY_LIST_IN_SECOND = 5;
  private final static int  MAX_NUMBER_OF_EMPTY_MESSAGE_LIST = 10;

  private static final Logger logger = LoggerFactory.getLogger(ReplaceDnaAccountFromQueueToTempQueueActor.class);


  public ReplaceDnaAccountFromQueueToTempQueueActor(String queueUrl,
                                                    String tempQueueUrl,
                                                    ActorRef dnaAccountReceiverActor,
                                                    ActorRef master,
                                                    AmazonSQS sqs) {
    this.queueUrl = queueUrl;
    this.tempQueueUrl = tempQueueUrl;
    this.dnaAccountReceiverActor = dnaAccountReceiverActor;
    this.masterActor = master;
    this.sqs = sqs;
  }

  public static Props props(final String queueUrl,
                            final String tempQueueUrl,
                            final ActorRef currentDnaAccountReceiverActor,
                            final ActorRef master,
                            final AmazonSQS sqs) {
    return new Props(new UntypedActorFactory() {

      public Actor create() throws Exception {
        return new ReplaceDnaAccountFromQueueToTempQueueActor(queueUrl,
                                                              tempQueueUrl,
                                                              currentDnaAccountReceiverActor,
                                                              master,
                                                              sqs);
      }
    });
  }

  @Override
  public void onReceive(Object o) throws Exception {
    // a Start message begins a run, each receive timeout drives the next cycle
    if (o instanceof Start || o == ReceiveTimeout.getInstance()) {

      if (o instanceof Start) {
        logger.info("Start replacing accounts from queue to tempQueue");
        howManyTimesWeReceiveEmptyMessageList = 0;
        startTime = System.currentTimeMillis();
        numberOfMessages = 0;
        failedMessages = 0;
        // The same Start object is passed on, so the master sees the timestamp taken when Start
        // was built. Under a broadcast router each routee forwards it once, and the master counts
        // these to know how many Stops to expect.
        masterActor.tell(o, null);
        // Akka delivers ReceiveTimeout whenever no message arrives within this interval, so each
        // handled cycle is followed by the next one about 10 ms later.
        getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC, TimeUnit.MILLISECONDS));
      } else {
        logger.info("Proceed replacing accounts from queue to tempQueue");
      }

      try {

        List<Message> messages = fetchMessagesFromTheQueue(queueUrl);

        // The target send comes before the source delete. If the steps fail in between, a message
        // sits in both queues rather than in neither.
        if (messages != null && !messages.isEmpty()) {
          howManyTimesWeReceiveEmptyMessageList = 0;

          // put fetched messages into temp queue
          putMessagesIntoQueue(tempQueueUrl, messages);

          // delete old accounts from the old queue
          deleteMessagesFromQueue(queueUrl, messages);

          // Counts moved messages, including those not forwarded when the receiver is null.
          numberOfMessages = numberOfMessages + messages.size();

          // Null for the reverse direction, where messages are moved but no actor is told.
          if (dnaAccountReceiverActor != null) {
            for (Message eachMessage : messages) {
              // send fetched messages to another actor
              dnaAccountReceiverActor.tell(eachMessage.getBody(), null);
            }
          }
        } else {
          howManyTimesWeReceiveEmptyMessageList++;
          // The poll interval becomes 5 s here. Only a new Start sets it back to 10 ms.
          getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_BEFORE_NEXT_TRY_AFTER_EMPTY_LIST_IN_SECOND, TimeUnit.SECONDS));
          // Equality is enough because the timeout is switched off at this same point. No further
          // cycle arrives to count an 11th empty fetch unless a new Start resets the counter.
          if (howManyTimesWeReceiveEmptyMessageList == MAX_NUMBER_OF_EMPTY_MESSAGE_LIST) {
            logger.info("Receive empty list 10 times. Stop job.");
            if (masterActor != null) {
              // Example: a run started at 1000 ms and stopped at 61000 ms gives amountOfTime
              // 60000. The Stop also carries the counts and a description naming both queue URLs.
              Stop stop = new Stop(System.currentTimeMillis() - startTime,
                                   numberOfMessages, failedMessages, "From " + queueUrl + " to " + tempQueueUrl);
              masterActor.tell(stop, null);
            }
            // off receiver
            getContext().setReceiveTimeout(Duration.Undefined());
          }
        }
      }
      catch (AmazonServiceException e) {
        // Each failed cycle adds 10, the most one fetch can return. The error is published on the
        // Audit actor system's event stream, and the loop carries on at the next timeout.
        failedMessages = failedMessages + 10;
        ErrorMessage errorMessage = new ErrorMessage(e);
        Audit.getActorSystem().eventStream().publish(errorMessage);
      }
    } else {
      unhandled(o);
    }
  }


  /**
   * Asks for at most 10 messages, the SQS per-receive maximum. The result may be empty, and the
   * caller treats null and empty alike.
   */
  public List<Message> fetchMessagesFromTheQueue(String url) {
    logger.info("fetchMessagesFromTheQueue : " + url);
    ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(url);
    receiveMessageRequest.setMaxNumberOfMessages(10);
    return sqs.receiveMessage(receiveMessageRequest).getMessages();
  }


  /**
   * Deletes by receipt handle in batches of up to 10 entries, the SQS batch limit. Example: 23
   * messages give requests of 10, 10 and 3. Entry ids are random UUIDs because they only need to
   * be unique within one request. An empty list sends nothing.
   */
  public void deleteMessagesFromQueue(String url, List<Message> messages) {
    logger.info("deleteMessagesFromQueue : " + url);
    List<DeleteMessageBatchRequestEntry> deleteMessageBatchRequestEntries = new ArrayList<>();
    for (Message eachMessage : messages) {
      DeleteMessageBatchRequestEntry entry = new DeleteMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessage.getReceiptHandle());
      deleteMessageBatchRequestEntries.add(entry);

      // Flush when the batch is full, then start a fresh list so each request holds only its own
      // entries.
      if (deleteMessageBatchRequestEntries.size() == 10) {
        DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(url, deleteMessageBatchRequestEntries);
        sqs.deleteMessageBatch(deleteMessageBatchRequest);
        deleteMessageBatchRequestEntries = new ArrayList<>();
      }
    }

    // Sends the remainder that did not fill a batch of 10.
    if (!deleteMessageBatchRequestEntries.isEmpty()) {
      DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(url, deleteMessageBatchRequestEntries);
      sqs.deleteMessageBatch(deleteMessageBatchRequest);
    }
  }


  /**
   * Uses the same batching of 10 as deleteMessagesFromQueue. Only the body is copied, so the
   * target message gets a new id and none of the original attributes. Entries that the target
   * rejects are thrown as an AmazonServiceException, so the caller deletes none from the source.
   */
  public void putMessagesIntoQueue(String url, List<Message> messages) {
    logger.info("putMessagesIntoQueue : " + url);
    List<SendMessageBatchRequestEntry> sendMessageBatchRequestEntries = new ArrayList<>();
    for (Message eachMessage : messages) {
      SendMessageBatchRequestEntry entry = new SendMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessage.getBody());
      sendMessageBatchRequestEntries.add(entry);

      if (sendMessageBatchRequestEntries.size() == 10) {
        SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(url, sendMessageBatchRequestEntries);
        SendMessageBatchResult sendMessageBatchResult = sqs.sendMessageBatch(sendMessageBatchRequest);
        if (!sendMessageBatchResult.getFailed().isEmpty()) {
          throw new AmazonServiceException("Not sent to " + url + " : " + sendMessageBatchResult.getFailed());
        }
        sendMessageBatchRequestEntries = new ArrayList<>();
      }
    }

    if (!sendMessageBatchRequestEntries.isEmpty()) {
      SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(url, sendMessageBatchRequestEntries);
      SendMessageBatchResult sendMessageBatchResult = sqs.sendMessageBatch(sendMessageBatchRequest);
      if (!sendMessageBatchResult.getFailed().isEmpty()) {
        throw new AmazonServiceException("Not sent to " + url + " : " + sendMessageBatchResult.getFailed());
      }
    }
  }

  /**
   * The timestamp is fixed when the message is built, so every routee that receives one broadcast
   * Start reports the same start time.
   */
  public static class Start {

    private long startTime;

    public Start() {
      this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
      return startTime;
    }
  }

  /**
   * Run summary sent to the master. ReporterActor also builds one to merge the totals of many
   * runs. It uses stopTime, taken at construction, to find the latest end.
   */
  public static class Stop {

    private long amountOfTime;
    private long numberOfMessages;
    private long numberOfFailedMessages;
    private long stopTime;
    private String description;


    public Stop(long amountOfTime, long numberOfMessages, long numberOfFailedMessages, String description) {
      this.amountOfTime = amountOfTime;
      this.numberOfMessages = numberOfMessages;
      this.numberOfFailedMessages = numberOfFailedMessages;
      this.description = description;
      this.stopTime = System.currentTimeMillis();
    }

    public long getAmountOfTime() {
      return amountOfTime;
    }

    public long getNumberOfMessages() {
      return numberOfMessages;
    }

    public String getDescription() {
      return description;
    }

    public long getNumberOfFailedMessages() {
      return numberOfFailedMessages;
    }

    public long getStopTime() {
      return stopTime;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Stop");
      sb.append("{amountOfTime=").append(amountOfTime);
      sb.append(", numberOfMessages=").append(numberOfMessages);
      sb.append(", numberOfFailedMessages=").append(numberOfFailedMessages);
      sb.append(", description='").append(description).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }

}
